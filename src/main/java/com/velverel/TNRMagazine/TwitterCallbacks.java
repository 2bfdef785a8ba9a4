/*
 * Receives the outcome of a Twitter post or sign-in as one boolean, true when it succeeded.
 */
package com.velverel.TNRMagazine;

/**
 * What Twitter tells the viewer, from a background thread.
 */
abstract class TwitterCallbacks {
	public abstract void onTerminouPostagem(boolean deu_certo);
	public abstract void onTerminouAutenticacao(boolean deu_certo);
}
