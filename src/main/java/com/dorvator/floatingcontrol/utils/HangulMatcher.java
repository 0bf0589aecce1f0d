package com.dorvator.floatingcontrol.utils;

/**
 * 한글이 포함된 문자열 검색
 * 한글 자음에 대해서는 초성검색을 제공하고,
 * 나머지 문자는 대소문자 구분 없이 비교한다. 공백은 무시한다.
 * search String - te st / test / match true
 */
public final class HangulMatcher {

    private static final char[] initialConsonants = {
            'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ',
            'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };


    public static boolean matchString(String src, String find) {
        // Whitespace is stripped from both strings before the lengths are taken; a null argument
        // throws.
        src = src.replaceAll("\\s","");
        find = find.replaceAll("\\s","");

        // n is the last start index. For example, with src "abcde" and find "cd", n = 3, so i runs
        // from 0 to 3.
        int n = src.length() - find.length(); // index와 초과하지 않도록 한다. ex. length = 5, 1부터 5까지 비교하면 index over가.
        int m = find.length(); // pattern length

        if ( m == 0 ) // 찾는 문자열이 비어 있음
            return false;
        if ( n < 0 ) return false;

        for ( int i = 0; i <= n; i++) {
            int j = 0;
            for ( ; j < m; j++) {
                // find값의 문자가 초성인지 확인
                boolean isInitialConsonant = false;
                for (char consonant : initialConsonants) {
                    if (consonant == find.charAt(j)) {
                        isInitialConsonant = true;
                        break;
                    }
                }
                // 초성검색을 위해서 일단 초성포함된 문자열이면서 , find값의 문자열이 초성일때
                // 실제 값의 한글글자에서 초성값을 추출후 초성값이 일치하지 않는다면 일치하지 않다고 판단한다.
                if (isInitialConsonant && isHangul(src.charAt(i+j))){
                    // Each initial consonant covers 21*28 = 588 syllables. For example, '나' gives
                    // 0xB098-0xAC00 = 1176, and 1176/588 = 2, which is 'ㄴ'. The largest index is
                    // 11171/588 = 18.
                    int chIdx = (src.charAt(i+j)-0xAC00)/(21*28);
                    if (initialConsonants[chIdx] != find.charAt(j)){
                        break;
                        // 실제값과 찾는값이 다르다면 멈추고
                    }
                }else{
                    // 대소문자 구분 없이 비교
                    if (!String.format("%c",src.charAt(i + j)).equalsIgnoreCase(String.format("%c",find.charAt(j)))) {
                        break;
                        // 실제값과 찾는값이 다르다면 멈추고 i는 다시 + 1 되어서 진행된다. i는 index이기때문에
                    }

                }

            }
            if (j == m) {//pattern.length and compare length is equal.
                return true;
            }
        }
        return false;
    }



    public static boolean isHangul(char ch) {
        // Only complete syllable blocks from 0xAC00 to 0xD7A3 count; standalone jamo do not.
        return 0xAC00 <= ch && ch <= 0xD7A3;
    }

}
