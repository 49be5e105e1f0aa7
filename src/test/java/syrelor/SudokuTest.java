/*
 * Runs Sudoku.main with System.out captured in a buffer, reads the nine printed rows back into a
 * grid, and checks that a given digit of the puzzle is kept and that each row, column and 3x3 box
 * holds the digits 1 to 9 exactly once.
 */
package syrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class SudokuTest {

	@Test
	public void printsACompleteGridThatObeysTheRules() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Sudoku.main(new String[0]);
		} finally {
			// Standard output is restored in finally, so a failing solver cannot leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		int[][] grid = new int[9][];
		String[] lines = buffer.toString().split("\\R");
		for (int row = 0; row < 9; row++) {
			// Grid rows start on the second printed line, each being nine numbers separated by a
			// comma and a space.
			grid[row] = java.util.Arrays.stream(lines[row + 1].split(", ")).mapToInt(Integer::parseInt).toArray();
		}
		assertEquals(1, grid[0][1]); // a given of the puzzle stays
		for (int i = 0; i < 9; i++) {
			Set<Integer> row = new HashSet<>(), column = new HashSet<>(), box = new HashSet<>();
			for (int j = 0; j < 9; j++) {
				row.add(grid[i][j]);
				column.add(grid[j][i]);
				// Here i numbers the box and j the cell inside it; for i = 5 and j = 7 the cell is
				// row 3 + 2 = 5, column 6 + 1 = 7.
				box.add(grid[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3]);
			}
			Set<Integer> digits = Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9);
			assertEquals(digits, row);
			assertEquals(digits, column);
			assertEquals(digits, box);
		}
	}
}
