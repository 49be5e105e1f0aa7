/*
 * Solves a 9x9 sudoku held as 81 ints in row-major order, with 0 marking an empty cell, by
 * depth-first backtracking. solve puts each digit into the first empty cell of a fresh copy, keeps
 * only copies that verify accepts, recurses, and copies a complete result back into the caller's
 * array. count tallies accepted trial placements across all calls.
 */
package syrelor;

@SuppressWarnings("all")
public class Sudoku {

	/**
	 * Steps from one box cell to the next: two moves of 1 along a row, then 7 to reach the first
	 * cell of the box's next row (9 - 2).
	 */
	final static int[] boxInc = { 1, 1, 7, 1, 1, 7, 1, 1, 7 };
	static int count = 0;

	public static void main(String[] args) {

		int[] sudoku = {
				0, 1, 9, 0, 0, 0, 0, 0, 0,
				0, 0, 8, 0, 0, 3, 0, 5, 0,
				0, 7, 0, 6, 0, 0, 0, 8, 0,
				0, 0, 1, 0, 0, 6, 8, 0, 9,
				8, 0, 0, 0, 4, 0, 0, 0, 7,
				9, 4, 0, 0, 0, 0, 0, 1, 0,
				0, 0, 0, 0, 0, 2, 0, 0, 0,
				0, 0, 0, 0, 8, 0, 5, 6, 1,
				0, 0, 3, 7, 0, 0, 0, 9, 0
		};

		Sudoku.solve(sudoku);
		System.out.println("Count: " + count);
		Sudoku.printSudoku(sudoku);
	}

	public static void printSudoku(int[] input) {
		for (int row = 0; row < 9; row++) {
			int start = row * 9;
			for (int column = 0; column < 9; column++) {
				if (column > 0) {
					System.out.print(", ");
				}
				System.out.print(input[start + column]);
			}
			System.out.println();
		}
		System.out.println();
	}

	public static boolean solve(int[] input) {
		boolean complete = true;
		for (int index = 0; index < 81; index++) {
			if (input[index] == 0) {
				complete = false;
				break;
			}
		}
		if (!verify(input)) {
			return false;
		}
		if (complete) {
			return true;
		}

		for (int index = 0; index < 81; index++) {
			if (input[index] == 0) {
				for (int i = 0; i < 9; i++) {
					int[] solution = new int[81];
					System.arraycopy(input, 0, solution, 0, 81);
					solution[index] = i + 1;
					if (verify(solution)) {
						count++;
						if (solve(solution)) {
							// The caller's array changes only on success, since failed attempts
							// touch only discarded copies.
							System.arraycopy(solution, 0, input, 0, 81);
							return true;
						}
					}
				}
				// Only the first empty cell is branched on, and if no digit there leads to a
				// solution this board has none.
				return false;
			}
		}
		return false;
	}

	public static boolean verify(int[] input) {
		// check rows
		for (int row = 0; row < 9; row++) {
			boolean[] found = new boolean[9];
			int start = row * 9;
			int end = (row + 1) * 9;
			for (int index = start; index < end; index++) {
				int val = input[index];
				if (val != 0) {
					// Values must lie in 0..9, because val - 1 indexes the nine-slot array.
					if (found[val - 1]) {
						return false;
					}
					found[val - 1] = true;
				}
			}
		}

		// check columns
		for (int column = 0; column < 9; column++) {
			boolean[] found = new boolean[9];
			int start = column;
			int end = 81 + column;
			for (int index = start; index < end; index += 9) {
				int val = input[index];
				if (val != 0) {
					if (found[val - 1]) {
						return false;
					}
					found[val - 1] = true;
				}
			}
		}

		// check boxes
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean[] found = new boolean[9];
				// Top-left index of a box: for row 1, column 2 it is 27 + 6 = 33, and boxInc then
				// visits 33, 34, 35, 42, 43, 44, 51, 52, 53.
				int start = row * 27 + column * 3;
				for (int index = start, loop = 0; loop < 9; loop++) {
					int val = input[index];
					if (val != 0) {
						if (found[val - 1]) {
							return false;
						}
						found[val - 1] = true;
					}
					index += boxInc[loop];
				}
			}
		}

		return true;
	}
}
