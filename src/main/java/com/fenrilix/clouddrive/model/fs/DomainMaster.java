/*
 * Fills a domain description from a streaming Jackson parser: the user, the managed shares, a
 * cookie, the sharing companies and the file-cache URLs. fromJson walks one JSON object field by
 * field, hands nested objects to their own fromJson and skips unknown fields. Serializing back to
 * JSON is not supported.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.model.login.User;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DomainMaster implements StreamingJsonConverter {
    private static final String API_COOKIE = "Cookie";
    private static final String API_MANAGED_SHARES = "ManagedShares";
    private static final String API_USER = "User";
    private static final String API_SHARING_COMPANIES = "SharingCompanies";
    private static final String API_FILECACHE_URLS = "FilecacheUrls";

    public User user;
    public List<ManagedShare> managedShares;
    public String cookie;
    public List<SharingCompany> sharingCompanies = new ArrayList<>();
    public List<String> filecacheUrls;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            // Moves from the field name onto its value, so each branch below sees the value as the
            // current token.
            parser.nextToken();

            if(API_USER.equals(name)) {
                if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    user = new User();
                    user.fromJson(parser);
                }
            }
            else if(API_MANAGED_SHARES.equals(name)) {
                // The list is created before the null check, so a JSON null leaves an empty list
                // rather than null. Null array elements are skipped.
                managedShares = new ArrayList<>();

                if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            ManagedShare share = new ManagedShare();
                            share.fromJson(parser);
                            managedShares.add(share);
                        }
                    }
                }
            }
            else if(API_COOKIE.equals(name)) {
                cookie = parser.getText();
            }
            else if(API_SHARING_COMPANIES.equals(name)) {
                // Adds to the list made at construction instead of a new one, so a second fromJson
                // call on the same instance appends to the earlier companies.
                if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            SharingCompany company = new SharingCompany();
                            company.fromJson(parser);
                            sharingCompanies.add(company);
                        }
                    }
                }
            }
            else if(API_FILECACHE_URLS.equals(name)) {
                filecacheUrls = new ArrayList<>();

                if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        filecacheUrls.add(parser.getText());
                    }
                }
            }
            else {
                // Skips a whole nested object or array. For a scalar value it does nothing, and
                // the next loop step moves past it.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator generator) {
        throw new UnsupportedOperationException();
    }
}
