package belbemex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceRecord;

/**
 * Custom methods for processing BAM files.
 */
public class CustomBAMMethods {

    
    /**
     * Digest mapped bam file, extract density of read start positions and prepare global base composition and quality score table
     *
     * @param file BAM file
     * @param binSize window size
     * @param chromosomeList names of chromosomes in genome
     * @param chromosomeLengths lengths of chromosomes in genome
     * @param progressBar progress bar to display progress
     * @return Object[] consisting of: (1) mapped reads count; (2) chromosome list; (3) densities;
     * (4) base composition int[5][read size]: a, t, c, g, n; (5) quality composition int[127][read size]
     */
    public static Object[] makeDensityFromFile(File file, int binSize, String[] chromosomeList, int[] chromosomeLengths, JProgressBar progressBar) {

        // counter for progress bar
        long totalLengthOfFile = file.length();
        long currentLengthOfFile = 0;

        SAMFileReader reader = new SAMFileReader(file);
        SAMRecordIterator iterator = reader.iterator();

        // the first record is only used for the read size and the header
        SAMRecord firstRecord = iterator.next();
        // All tables are sized by the first read's length and widened when a longer read comes.
        int readSizeInt = firstRecord.getReadLength();
        // qualityFrequencyTable[base quality score][position in the read]
        int[][] qualityFrequencyTable = new int[127][readSizeInt];

        List<SAMSequenceRecord> chromList = firstRecord.getHeader().getSequenceDictionary().getSequences();
        List<String> chromNamesList = new ArrayList<>();
        for (SAMSequenceRecord record : chromList) {
            // Names are placed at their header index so chromNamesList order matches the sequence
            // dictionary.
            chromNamesList.add(record.getSequenceIndex(), record.getSequenceName());
        }

        String[] chromosomeListNonTag = chromNamesList.toArray(new String[chromNamesList.size()]);

        List<String> chromNamesListTagless = Arrays.asList(chromosomeList);

        // bins[chr][bin] - number of read start positions in each bin
        int[][] bins = new int[chromosomeListNonTag.length][];
        for (int ik = 0; ik < chromosomeListNonTag.length; ik++) {
            // Bin count is ceil(length / binSize); for length 250 and binSize 100 this gives 3.
            // Lengths are looked up by name in the caller's list, so every header name must appear
            // there or indexOf returns -1.
            bins[ik] = new int[((chromosomeLengths[chromNamesListTagless.indexOf(chromosomeListNonTag[ik])] - 1) / binSize) + 1];
        }

        // arrays for base composition table
        // baseFrequencyTable[base][position in read]
        int[][] baseFrequencyTable = new int[5][readSizeInt];

        int numberOfMappedReads = 0;
        long currentLengthOfIteration;

        while (iterator.hasNext()) {
            // The first record was consumed above and is never counted in any table or the mapped
            // read total.
            SAMRecord record = iterator.next();

            // accumulating data only on mapped reads
            if (!record.getReadUnmappedFlag()) {

                byte[] readBases = record.getReadBases();
                byte[] readQuali = record.getBaseQualities();

                if (readBases.length > readSizeInt) {
                    readSizeInt = readBases.length;
                    for (int ik = 0; ik < baseFrequencyTable.length; ik++) {
                        baseFrequencyTable[ik] = Arrays.copyOf(baseFrequencyTable[ik], readSizeInt);
                    }
                    for (int ik = 0; ik < qualityFrequencyTable.length; ik++) {
                        qualityFrequencyTable[ik] = Arrays.copyOf(qualityFrequencyTable[ik], readSizeInt);
                    }
                }

                if (!record.getReadNegativeStrandFlag()) {
                    for (int ik = 0; ik < readBases.length; ik++) {
                        if (readBases[ik] == 'A') {
                            baseFrequencyTable[0][ik]++;
                        }
                        else if (readBases[ik] == 'T') {
                            baseFrequencyTable[1][ik]++;
                        }
                        else if (readBases[ik] == 'C') {
                            baseFrequencyTable[2][ik]++;
                        }
                        else if (readBases[ik] == 'G') {
                            baseFrequencyTable[3][ik]++;
                        }
                        else if (readBases[ik] == 'N') {
                            baseFrequencyTable[4][ik]++;
                        }
                    }

                    for (int ik = 0; ik < readQuali.length; ik++) {
                        // Quality bytes from the record are offsets without the ASCII 33 shift;
                        // adding 33 indexes the table by the printable character, so scores up to
                        // 93 fit the 127 rows.
                        qualityFrequencyTable[readQuali[ik] + 33][ik]++;
                    }

                }
                else {
                    // reverse strand: count complementary bases at mirrored positions
                    for (int ik = 0; ik < readBases.length; ik++) {
                        if (readBases[ik] == 'A') {
                            // Reverse-strand reads are stored reverse-complemented, so each base
                            // is complemented and mirrored to recover its position in the
                            // sequenced orientation.
                            baseFrequencyTable[1][readBases.length - ik - 1]++;
                        }
                        else if (readBases[ik] == 'T') {
                            baseFrequencyTable[0][readBases.length - ik - 1]++;
                        }
                        else if (readBases[ik] == 'C') {
                            baseFrequencyTable[3][readBases.length - ik - 1]++;
                        }
                        else if (readBases[ik] == 'G') {
                            baseFrequencyTable[2][readBases.length - ik - 1]++;
                        }
                        else if (readBases[ik] == 'N') {
                            baseFrequencyTable[4][readBases.length - ik - 1]++;
                        }
                    }

                    for (int ik = 0; ik < readQuali.length; ik++) {
                        // Qualities are mirrored the same way as bases so a column always refers
                        // to the same sequencing cycle.
                        qualityFrequencyTable[readQuali[ik] + 33][readBases.length - ik - 1]++;
                    }
                }

                // add read to the density bins
                bins[chromNamesList.indexOf(record.getReferenceName())][(record.getAlignmentStart() - 1) / binSize] += 1;

                numberOfMappedReads++;
            }

            // update progress bar with an estimate of the bytes consumed by this record
            int readLengthInt = record.getReadLength();
            currentLengthOfIteration = 32 + record.getReadNameLength() + 1 + 4 * record.getCigarLength() + ((readLengthInt + 1) / 2) + readLengthInt;
            // The per-record size estimates the uncompressed BAM layout; scaling by 2/9
            // approximates the compressed bytes on disk, and the result is clamped below since the
            // estimate can overshoot.
            currentLengthOfFile += currentLengthOfIteration * 2 / 9;
            long progressBarCompletion = 100 * currentLengthOfFile / totalLengthOfFile;
            if (progressBarCompletion > 100) {
                progressBarCompletion = 100;
            }
            progressBar.setValue((int) progressBarCompletion);
        }

        reader.close();

        // The chromosome names returned are those from the BAM header, in header order, not the
        // caller's list.
        return new Object[]{numberOfMappedReads, chromosomeListNonTag, bins, baseFrequencyTable, qualityFrequencyTable};
    }
}
