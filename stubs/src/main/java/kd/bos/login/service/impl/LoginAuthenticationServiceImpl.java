/*
 * Stand-in for the host platform's login authentication service (kd.bos): it issues one-time
 * authorisation tickets for a user, which the user centre (stubs.gateway.Gateway) exchanges for an
 * access token.
 */
package kd.bos.login.service.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginAuthenticationServiceImpl {

    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();

    public String generateAuthorizaCode(String userId) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        TICKETS.put(ticket, userId);
        return ticket;
    }

    /** The user a ticket was issued for, or null; a ticket is good once. */
    public static String redeem(String ticket) {
        return ticket == null ? null : TICKETS.remove(ticket);
    }
}
