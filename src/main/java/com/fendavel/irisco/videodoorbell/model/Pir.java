/*
 * Lists the PIR levels with codes 0 to 3 in declaration order; getPir returns the stored code,
 * e.g. MEDIUM gives 2.
 */
package com.fendavel.irisco.videodoorbell.model;

public enum Pir {
	DISABLE( 0),
	LOW(1),
	MEDIUM(2),
	HIGH(3);
	private int pir;

	Pir(int pir) {
		this.pir = pir;
	}

	public int getPir() {
		if (pir == 0)
			return 0;
		else if (pir == 1)
			return 1;
		else if (pir == 2)
			return 2;
		else if (pir == 3)
			return 3;
		return pir;
	}
}
