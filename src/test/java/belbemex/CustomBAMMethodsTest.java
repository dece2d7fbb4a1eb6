/*
 * Writes small BAM files into a temporary folder and checks the digest's result array against
 * counts worked out by hand. Each test closes the writer before digesting, then compares the
 * mapped count, the names, the densities, the base table and the quality table.
 */
package belbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JProgressBar;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomBAMMethodsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A null chromosome yields an unmapped read with no position. Otherwise the read aligns from
     * start with an all-match CIGAR of its own length, and reverse sets the negative-strand flag.
     */
    private static SAMRecord read(SAMFileHeader header, String chr, int start, boolean reverse, String bases, byte... quals) {
        SAMRecord record = new SAMRecord(header);
        record.setReadName("r" + start);
        record.setReadString(bases);
        record.setBaseQualities(quals);
        if (chr == null) {
            record.setReadUnmappedFlag(true);
        }
        else {
            record.setReferenceName(chr);
            record.setAlignmentStart(start);
            record.setCigarString(bases.length() + "M");
            record.setReadNegativeStrandFlag(reverse);
        }
        return record;
    }

    @Test
    public void digestsMappedReadsIntoCountsDensitiesAndTables() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 250));
        header.addSequence(new SAMSequenceRecord("chr2", 200));
        File bam = folder.newFile("reads.bam");
        // True marks the records as presorted, so they are added by position with the unmapped one
        // last.
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam);
        // the first record only gives the read size and the header
        writer.addAlignment(read(header, "chr1", 1, false, "GGGG", (byte) 2, (byte) 2, (byte) 2, (byte) 2));
        writer.addAlignment(read(header, "chr1", 1, false, "ACGN", (byte) 10, (byte) 20, (byte) 30, (byte) 40));
        writer.addAlignment(read(header, "chr1", 250, true, "AACG", (byte) 5, (byte) 6, (byte) 7, (byte) 8));
        writer.addAlignment(read(header, "chr2", 200, false, "TTTT", (byte) 30, (byte) 30, (byte) 30, (byte) 30));
        writer.addAlignment(read(header, null, 0, false, "CCCC", (byte) 3, (byte) 3, (byte) 3, (byte) 3));
        writer.close();

        JProgressBar bar = new JProgressBar();
        // the caller's list is in another order than the header: lengths are found by name
        Object[] result = CustomBAMMethods.makeDensityFromFile(bam, 100, new String[]{"chr2", "chr1"}, new int[]{200, 250}, bar);

        // The throwaway first record and the unmapped CCCC are not counted.
        assertEquals(3, result[0]);
        assertArrayEquals(new String[]{"chr1", "chr2"}, (String[]) result[1]);
        // With bins of 100, chr1 gets three bins and chr2 two; positions 1 and 250 fall in chr1
        // bins 0 and 2, and 200 falls in chr2's last bin.
        assertArrayEquals(new int[][]{{1, 0, 1}, {0, 1}}, (int[][]) result[2]);
        // Rows are A, T, C, G, N and columns are read positions. The reverse read AACG counts as
        // its reverse complement CGTT, so position 2 gets a T from it and another from TTTT.
        assertArrayEquals(new int[][]{
            {1, 0, 0, 0},
            {1, 1, 2, 2},
            {1, 1, 0, 0},
            {0, 1, 1, 0},
            {0, 0, 0, 1}}, (int[][]) result[3]);
        // Rows are quality plus 33: ACGN fills 43, 53, 63 and 73 diagonally, TTTT adds a 63 at
        // each position, and the reverse read's 5 to 8 land back to front in rows 41 down to 38.
        int[][] quality = new int[127][4];
        quality[43][0] = 1;
        quality[53][1] = 1;
        quality[63] = new int[]{1, 1, 2, 1};
        quality[73][3] = 1;
        quality[41][0] = 1;
        quality[40][1] = 1;
        quality[39][2] = 1;
        quality[38][3] = 1;
        assertArrayEquals(quality, (int[][]) result[4]);
        assertTrue(bar.getValue() > 0);
    }

    @Test
    public void widensTablesForAReadLongerThanTheFirst() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 100));
        File bam = folder.newFile("long.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam);
        writer.addAlignment(read(header, "chr1", 1, false, "GG", (byte) 2, (byte) 2));
        writer.addAlignment(read(header, "chr1", 1, false, "AC", (byte) 10, (byte) 10));
        writer.addAlignment(read(header, "chr1", 2, false, "ACGT", (byte) 10, (byte) 10, (byte) 10, (byte) 20));
        writer.close();

        Object[] result = CustomBAMMethods.makeDensityFromFile(bam, 100, new String[]{"chr1"}, new int[]{100}, new JProgressBar());

        assertEquals(2, result[0]);
        // The tables grow to four columns. A counts 2 at position 0 from AC and ACGT, and the last
        // column holds only ACGT's T.
        assertArrayEquals(new int[][]{{2, 0, 0, 0}, {0, 0, 0, 1}, {0, 2, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}}, (int[][]) result[3]);
        // In quality row 43, AC adds to positions 0 and 1 and ACGT to positions 0 through 2;
        // ACGT's final 20 goes to row 53.
        assertArrayEquals(new int[]{2, 2, 1, 0}, ((int[][]) result[4])[43]);
        assertArrayEquals(new int[]{0, 0, 0, 1}, ((int[][]) result[4])[53]);
    }
}
