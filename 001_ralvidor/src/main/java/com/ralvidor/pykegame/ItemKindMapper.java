package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;

public final class ItemKindMapper {
	public static int kindOf(int k) {
		// Game actions are looked up first; 29 and 31 both give 5.
		switch (Maglet.getInstance().getGameAction(k)) {
			case 1:
				return 1;
			case 2:
				return 3;
			case 5:
				return 4;
			case 6:
				return 2;
			case 8:
				return 0;
			case 29:
				return 5;
			case 30:
				return 12;
			case 31:
				return 5;
			default:
				// Unmapped actions fall back to the raw key code.
				switch (k) {
					case 35:
						return 8;
					case 42:
						return 7;
					case 48:
						return 6;
					default:
						// Any other key gives 11.
						return 11;
				}
		}
	}

	public static int zeroValue() {
		return 0;
	}

	public static int zeroCount() {
		return 0;
	}
}
