// Stand-in type for the project's files under com/google/firebase/internal: only the nested listener
// type they implement. Holds no SDK behaviour.
package com.google.firebase;

public class a_2 {

	public interface c {
		void onListenerCountChanged(int count);
	}
}
