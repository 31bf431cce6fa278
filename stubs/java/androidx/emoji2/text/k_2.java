/*
 * Stand-in for a minified class of androidx.emoji2 (its text config type), which PluginCallState
 * holds as a field and nothing calls.
 */
package androidx.emoji2.text;

public class k_2 {}
