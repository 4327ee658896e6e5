// Stand-in for the companion brain's provider choice.
package com.toast5.veritybrain.config;

public enum AiProvider { GEMINI }
