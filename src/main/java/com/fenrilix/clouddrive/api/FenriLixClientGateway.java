package com.fenrilix.clouddrive.api;

import com.fenrilix.clouddrive.service.converters.StreamingRetrofitConverter;

import retrofit.RestAdapter;

/**
 * Creates the gateway API over Retrofit, reading and writing JSON with the streaming converter.
 */
public class FenriLixClientGateway {

    /**
     * @param endpoint the gateway's base URL, for example "https://host:port"
     */
    public static FenriLixClientGatewayApi create(String endpoint) {
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(endpoint)
            .setConverter(new StreamingRetrofitConverter())
            .build();
        return restAdapter.create(FenriLixClientGatewayApi.class);
    }
}
