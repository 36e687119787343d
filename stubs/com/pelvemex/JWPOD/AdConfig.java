// Stand-in: there is no ad network in this app. This keeps the screens' ad calls as they are;
// see AdLoader.
package com.pelvemex.JWPOD;

public class AdConfig {

    public enum AdType {
        CONTENT
    }
}
