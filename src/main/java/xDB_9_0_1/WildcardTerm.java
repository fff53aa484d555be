package xDB_9_0_1;

import java.util.Arrays;

/**
 * A class to match strings against a wildcard expression
 */
public class WildcardTerm extends TermMatcher {


    private final String text;
    private final int prefixLength;

    /**
     * Construct a match expression
     *
     * @param index - the namedtexts structure to look up terms
     * @param text the text to match against a wildcard expression
     */
    public WildcardTerm(NamedResolver index, String text) {
        int sidx = text.indexOf(65535) ,
                nesidx = text.indexOf(1),
                cidx = text.indexOf(65534),
                ocidx = text.indexOf(4),
                rsidx = text.indexOf(2);
        int idx = minNonNegative(sidx, nesidx, cidx, ocidx, rsidx);
        String pre;
        if (idx == -1) {
            pre = text;
        } else {
            pre = text.substring(0, idx);
        }
        prefixLength = pre.length();
        this.text = text.substring(prefixLength);


        setCollection(index.getNamedCollection(pre));

    }


    @Override
    public final boolean matches(String s) {
        return wildcardEquals(text,0,s,prefixLength);
    }


    private int minNonNegative(int w1, int w2, int w3, int w4, int w5) {
        int[] w = new int[5];
        w[0] = w1;
        w[1] = w2;
        w[2] = w3;
        w[3] = w4;
        w[4] = w5;
        Arrays.sort(w);
        for (int i = 0; i < 5; i++) {
            if (w[i] >= 0)
                return w[i];
        }
        return -1;

    }

    static public boolean wildcardMatch(String check, String test){
        return wildcardEquals(check,0,test,0);
    }
    static private boolean wildcardEquals(String check, int ctchk, String test, int cttst)
    {
        char chk;
        while(ctchk < check.length())
        {
            chk = check.charAt(ctchk++);
            switch (chk)
            {
                case '\u0001': {
                    // one or more characters, longest match first
                    for (int i = test.length(); i >= cttst + 1; i--) {
                        if (wildcardEquals(check, ctchk, test, i)) {
                            return true;
                        }
                    }
                    return false;
                }
                case '\u0004': {
                    // optional single character
                    return wildcardEquals(check, ctchk, test, cttst) || wildcardEquals(check, ctchk, test, Math.min(test.length(), cttst + 1));
                }
                case '\ufffe': {
                    // exactly one character, a surrogate pair counts as one
                    if (cttst == test.length()) {
                        return false;
                    }
                    if (Character.isHighSurrogate(test.charAt(cttst++))) {
                        if (cttst != test.length() && Character.isLowSurrogate(test.charAt(cttst++))) {
                            continue;
                        }
                        return false;
                    }
                    continue;
                }
                case '\u0002':
                {
                    // character count range: low and high bound, each terminated by char 3
                    Pair<Integer,Integer> val;

                    int lowBoundary, highBoundary;
                    val = readNumber(check,ctchk);
                    lowBoundary = val.first;
                    ctchk = ctchk+1+val.second;
                    val = readNumber(check,ctchk);
                    highBoundary = val.first;
                    ctchk = ctchk + 1 + val.second;


                    for(int i = Math.min(cttst+highBoundary,test.length());i >= cttst + lowBoundary; i--)
                    {
                        if(wildcardEquals(check,ctchk,test,i))
                        {
                            return true;
                        }
                    }
                    return false;
                }
                case '\uffff':
                {
                    // any number of characters, longest match first
                    for (int i = test.length(); i >= cttst; i--) {
                        if (wildcardEquals(check, ctchk, test, i)) {
                            return true;
                        }
                    }
                    return false;
                }
                default:
                {
                    if(cttst == test.length() || test.charAt(cttst++)!=chk)
                        return false;
                }

            }
        }
        //no more checks to test
        //complexterm only true if no more test string

        return cttst == test.length();
    }

    private static Pair<Integer, Integer> readNumber(String check,final int hmm) {
        int cttst = hmm;
        char dotext;
        StringBuilder s = new StringBuilder();
        while((dotext = check.charAt(cttst)) != '\u0003')
        {
            s.append(dotext);
            cttst++;
        }
        return new Pair<>(Integer.valueOf(s.toString()), cttst - hmm);
    }


}
