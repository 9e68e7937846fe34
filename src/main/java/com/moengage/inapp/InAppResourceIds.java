/*
 * Holds fixed integer resource ids for the in-app module as compile-time constants: three declared
 * together in one statement and two as single fields.
 */
package com.moengage.inapp;

/**
 * Resource ids referenced by the in-app module.
 */
public final class InAppResourceIds {

	public static final int
		abc_config_actionMenuItemAllCaps = 0x7f040002,
		abc_allow_stacked_button_bar = 0x7f040001,
		abc_action_bar_embed_tabs = 0x7f040000;
	
	public final static int moeIsLand = 0x7f040003;
	public final static int moeIsTablet = 0x7f040004;
}
