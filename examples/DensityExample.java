/*
 * Runs the density digest on one BAM file from the command line and prints each of the five
 * entries of its result array. The arguments after the file and bin size become parallel name and
 * length arrays, which are passed along with a fresh progress bar.
 */
import java.io.File;
import java.util.Arrays;

import javax.swing.JProgressBar;

import belbemex.CustomBAMMethods;

/**
 * Example: DensityExample BAM-file bin-size name=length [name=length ...]
 */
public class DensityExample {

    public static void main(String[] args) {
        // Needs at least the file and bin size. Each later argument must be name=length, and it
        // lands at its argument index minus two.
        String[] chromosomeList = new String[args.length - 2];
        int[] chromosomeLengths = new int[args.length - 2];
        for (int ik = 2; ik < args.length; ik++) {
            String[] pair = args[ik].split("=");
            chromosomeList[ik - 2] = pair[0];
            chromosomeLengths[ik - 2] = Integer.parseInt(pair[1]);
        }
        JProgressBar progressBar = new JProgressBar();
        Object[] result = CustomBAMMethods.makeDensityFromFile(new File(args[0]), Integer.parseInt(args[1]),
                chromosomeList, chromosomeLengths, progressBar);
        System.out.println("mapped reads: " + result[0]);
        System.out.println("chromosomes: " + Arrays.toString((String[]) result[1]));
        System.out.println("densities: " + Arrays.deepToString((int[][]) result[2]));
        System.out.println("base composition (A, T, C, G, N): " + Arrays.deepToString((int[][]) result[3]));
        int[][] quality = (int[][]) result[4];
        System.out.println("quality composition (non-empty rows, row = quality + 33):");
        for (int ik = 0; ik < quality.length; ik++) {
            if (Arrays.stream(quality[ik]).sum() > 0) {
                // Rows are offset by 33, so the row index cast to char is the printable quality
                // character; rows with no counts are skipped.
                System.out.println("  " + ik + " '" + (char) ik + "': " + Arrays.toString(quality[ik]));
            }
        }
        System.out.println("progress: " + progressBar.getValue());
    }
}
