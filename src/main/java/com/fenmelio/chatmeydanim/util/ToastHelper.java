/*
 * Shows a long or short toast, silently doing nothing when the context or message is null.
 */
package com.fenmelio.chatmeydanim.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper
{
	public static void showToastLong(Context context, String message)
	{
		// An empty message passes this check and still shows an empty toast.
		if	(message != null && context != null)
		{
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	public static void showToastShort(Context context, String message)
	{
		if	(message != null && context != null)
		{
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
