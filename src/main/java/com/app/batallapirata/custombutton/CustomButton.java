package com.app.batallapirata.custombutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Botón del juego que se declara en los layouts (el marcador de puntuación).
 */
public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
