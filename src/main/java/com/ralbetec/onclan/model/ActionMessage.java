/*
 * A Message holding a text and a flag for showing its time; the no-argument and text-only
 * constructors leave the flag false.
 */
package com.ralbetec.onclan.model;

public class ActionMessage extends Message {

    private String  text;
    private boolean showTime;
    
    public ActionMessage() {}
    
    public ActionMessage(String text) {
    	this.text = text;
    }
    
    public ActionMessage(String text, boolean showTime) {
    	this.text = text;
    	this.showTime =  showTime;
    }
    
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

	@Override
	public boolean isShowTime() {
		return showTime;
	}

	@Override
	public void setShowTime(boolean isShowTime) {
		this.showTime = isShowTime;
	}
}
