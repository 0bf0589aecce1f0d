// Stand-in type for the project's file com/google/firebase/internal/d.java, which only names it as a
// return type. Holds no SDK behaviour.
package com.google.firebase;

public class c {
}
