package com.dorvator.floatingcontrol;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class StyleRes {

    public static final class Styleable {
        /**
         * Attributes of the app's own preferences. Index 0 is the description.
         */
        public static final int[] com_dorvator_floatingcontrol = R.styleable.com_dorvator_floatingcontrol;
    }
}
