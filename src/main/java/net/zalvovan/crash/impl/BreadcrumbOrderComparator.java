/*
 * Orders breadcrumb file names of the form session.sequence.bc by their numeric middle part. For
 * example, "123.002.bc" against "123.010.bc" gives 2 - 10 = -8, so 002 sorts first.
 */
package net.zalvovan.crash.impl;

import java.util.Comparator;

final class BreadcrumbOrderComparator implements Comparator
{
    BreadcrumbOrderComparator(BreadcrumbStore store)
    {

    }

    @Override
    public int compare(Object o1, Object o2)
    {
        String file1 = (String) o1;
        String file2 = (String) o2;

        return compareSequence(file1, file2);
    }

    private static int compareSequence(String file1, String file2)
    {
        int ret = 0;
        // A name without a second dot-separated segment, or with a non-numeric one, throws inside
        // this block, and the pair then compares as 0.
        try
        {
            String file1Seq = file1.split("\\.")[1];
            String file2Seq = file2.split("\\.")[1];
            int file1SeqNum = Integer.parseInt(file1Seq);
            int file2SeqNum = Integer.parseInt(file2Seq);
            ret = file1SeqNum - file2SeqNum;
        }
        catch (Exception e)
        {

        }

        return ret;
    }
}
