// Stand-in for the Firebase instance-ID result; Google's instance-ID servers are not on this host.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
