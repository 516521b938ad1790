// Stand-in for the Facebook error type.
package com.facebook;

public class FacebookException extends RuntimeException {
}
