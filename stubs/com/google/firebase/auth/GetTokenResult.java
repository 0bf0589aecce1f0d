// Stand-in type for the project's file com/google/firebase/internal/InternalTokenProvider.java, which only
// names it as a Task result type. Holds no SDK behaviour.
package com.google.firebase.auth;

public class GetTokenResult {
}
