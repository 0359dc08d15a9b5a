/*
 * Stand-in for android.net.sip.SipProfile: the phone's own SIP stack, which Android 15 no longer
 * has (see SipManager). A profile is a SIP account, "sip:user@domain".
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private static final int DEFAULT_PORT = 5060;

    private String userName;
    private String domain;
    private String password;
    private String authUserName;
    private String protocol = "UDP";
    private int port = DEFAULT_PORT;
    boolean autoRegistration;

    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port == DEFAULT_PORT ? "" : ":" + port);
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        /** Parses "sip:user@domain" or "sip:user@domain:port". */
        public Builder(String uriString) throws ParseException {
            if (uriString == null || !uriString.startsWith("sip:") || uriString.indexOf('@') < 5) {
                throw new ParseException("not a SIP URI: " + uriString, 0);
            }
            int at = uriString.indexOf('@');
            profile.userName = uriString.substring(4, at);
            String host = uriString.substring(at + 1);
            int colon = host.indexOf(':');
            if (colon >= 0) {
                try {
                    profile.port = Integer.parseInt(host.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw new ParseException("bad port in " + uriString, at + 1 + colon);
                }
                host = host.substring(0, colon);
            }
            profile.domain = host;
        }

        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || serverDomain == null) {
                throw new ParseException("user name and domain are required", 0);
            }
            profile.userName = username;
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setAutoRegistration(boolean flag) {
            profile.autoRegistration = flag;
            return this;
        }

        /**
         * This stub stores any protocol string as given, unlike Android's Builder, which accepts
         * only UDP or TCP and rejects anything else with an exception.
         */
        public Builder setProtocol(String protocol) {
            profile.protocol = protocol;
            return this;
        }

        /**
         * This stub stores any port without a range check, unlike Android's Builder, which rejects
         * an out-of-range port with IllegalArgumentException.
         */
        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public Builder setAuthUserName(String name) {
            profile.authUserName = name;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
