/*
 * Checks that CustomVirtualKeyboard sets the return-key action only on the text field whose id it
 * is given, using the text field of a MuffinUnityPlayerActivity built by Robolectric.
 */
package com.zenlelix.saga;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerActivity;
import com.xd.muffin.MuffinUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomVirtualKeyboardTest {
    @Test
    public void returnKeyTypeChangesOnlyTheTextFieldWithThatId() {
        EditText textField = Robolectric.buildActivity(MuffinUnityPlayerActivity.class).setup().get()
                .findViewById(UnityPlayerActivity.TEXT_FIELD_ID);
        CustomVirtualKeyboard.SetKeyboardReturnKeyType(UnityPlayerActivity.TEXT_FIELD_ID, EditorInfo.IME_ACTION_DONE);
        assertEquals(EditorInfo.IME_ACTION_DONE, textField.getImeOptions());
        // An id other than the text field's must leave the text field's DONE action unchanged.
        CustomVirtualKeyboard.SetKeyboardReturnKeyType(404, EditorInfo.IME_ACTION_SEND);
        assertEquals(EditorInfo.IME_ACTION_DONE, textField.getImeOptions());
    }
}
