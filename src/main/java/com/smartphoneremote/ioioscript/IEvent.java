/*
 * One sink that plugins and views share for sending script calls and errors to the page.
 */
package com.smartphoneremote.ioioscript;

/**
 * Receives what the plugins report to the script: ready-made JavaScript, a callback with its
 * arguments, or an error message.
 */
public interface IEvent {
  void OnEvent(String js);

  void OnEvent(String objectId, String callback, String args);

  void OnError(String message);
}
