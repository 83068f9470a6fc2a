/*
 * Jersey client configuration whose connect timeout comes from the client.timeout.ms setting,
 * defaulting to 30 000 milliseconds.
 */
package com.oe.common.services;

import com.oe.common.util.ServiceUtil;

import org.glassfish.jersey.client.ClientConfig;

public class RestClientConfig extends ClientConfig {

    public RestClientConfig()  {
        super();
        int timeout = ServiceUtil.get(IPropertyService.class).getOrDefault("client.timeout.ms", 30_000);
        property("jersey.config.client.connectTimeout", timeout);
    }
}
