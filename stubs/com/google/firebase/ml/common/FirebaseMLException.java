/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): the error a
 * detection can end in.
 */
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {
}
