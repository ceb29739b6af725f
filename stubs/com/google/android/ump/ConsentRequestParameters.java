// Stand-in for the User Messaging Platform's ConsentRequestParameters: carries no settings.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
