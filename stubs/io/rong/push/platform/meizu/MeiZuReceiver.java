// Stand-in for the IM SDK's push part: its receiver of a phone vendor's push (com.meizu.cloud.pushsdk);
// the vendor base turns the broadcasts into callbacks, and here they need nothing more.
package io.rong.push.platform.meizu;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

public class MeiZuReceiver extends MzPushMessageReceiver {
}
