/*
 * Stand-in for AgentWeb's WebViewClient (com.just.agentweb, not served on a registry): the
 * platform's WebViewClient under AgentWeb's name.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
