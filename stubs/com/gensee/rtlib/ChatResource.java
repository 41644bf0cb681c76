/* Stand-in for the Gensee SDK's chat resources, which no registry serves: nothing here uses chat. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
