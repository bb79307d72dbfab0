// Stand-in for a phone vendor's push SDK (com.meizu.cloud.pushsdk): a status the app's callbacks take.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
