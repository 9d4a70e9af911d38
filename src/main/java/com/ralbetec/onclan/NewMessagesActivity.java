/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.ralbetec.onclan;

public class NewMessagesActivity extends BaseActivity {
}
