package org.cynono.otode;

import android.widget.ScrollView;

	class Otode$Scroll$1 implements Runnable {
		final Otode.Scroll this$1;
		private final ScrollView val$scroll;

		Otode$Scroll$1(Otode.Scroll scroll, ScrollView view) {
			this.this$1 = scroll;
			val$scroll = view;
		}

		@Override
		public void run() {
			// Makes the given ScrollView measure and lay out its content again.
			val$scroll.requestLayout();
		}
	}
