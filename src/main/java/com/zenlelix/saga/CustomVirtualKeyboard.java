/*
 * Sets the IME options of an EditText found by id in Unity's current activity.
 */
package com.zenlelix.saga;

import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class CustomVirtualKeyboard
{

	public static void SetKeyboardReturnKeyType(int inputFieldId, int returnKeyType)
	{
		EditText editText = (EditText)UnityPlayer.currentActivity.findViewById(inputFieldId);
		// An unknown id yields null, so the call then does nothing.
		if(editText != null){
			editText.setImeOptions(returnKeyType);
		}
	}

}
