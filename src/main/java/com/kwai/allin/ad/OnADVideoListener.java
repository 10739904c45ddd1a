package com.kwai.allin.ad;

/**
 * Listener for full-screen video ads.
 */
public abstract class OnADVideoListener extends OnADListener {
}
