/*
 * An EditText whose onCheckIsTextEditor result can be switched at runtime. When it returns false,
 * the input method framework does not treat the view as a text editor.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoImeEditText extends EditText
{
	boolean _is_editor=true;
	
	public NoImeEditText(Context context, AttributeSet attrs)	{
		super(context, attrs);
	}
	
	public void SetIsEditor(boolean is_editor){
		this._is_editor=is_editor;
	}
    @Override
    public boolean onCheckIsTextEditor()
    {
        return _is_editor;
    }
    public boolean isEditor()
	{
		return _is_editor;
	}
}
