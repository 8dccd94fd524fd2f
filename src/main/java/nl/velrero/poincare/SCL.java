/*
 * Singly linked node carrying an integer pair.
 */
package nl.velrero.poincare;

class SCL {
	SCL link;
	int x;
	int y;
	
	SCL() {
		link = null;
	}

	SCL(SCL link2, int x2, int y2) {
		x=x2;
		y=y2;
		link = link2;
		if ( x == 0 && y == 0 ) {
			System.out.println(String.format("SCL %d %d",x,y));
		}
	}

}
