/*
 * Callback that receives a MenuOption together with a Screen.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public interface OptionListener {

	public void onOptionSelected( MenuOption option, Screen s); 

}
