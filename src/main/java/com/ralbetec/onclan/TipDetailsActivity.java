/*
 * Declares a detail activity that adds no members to BaseActivity.
 */
package com.ralbetec.onclan;

public class TipDetailsActivity extends BaseActivity {
}
