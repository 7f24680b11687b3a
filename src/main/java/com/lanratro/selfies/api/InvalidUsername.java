/*
 * Checked exception that carries the rejected username in userName.
 */
package com.lanratro.selfies.api;

public class InvalidUsername extends Exception {
  public final CharSequence userName;

  public InvalidUsername(CharSequence userName) {
    super("Username is not valid" + userName);
    this.userName = userName;
  }

}
