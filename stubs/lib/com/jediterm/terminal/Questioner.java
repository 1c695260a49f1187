/*
 * Stand-in for JediTerm's Questioner, which no registry here serves: what a connector may ask
 * the user while it starts. This library's connectors ask nothing.
 */
package com.jediterm.terminal;

public interface Questioner {
}
