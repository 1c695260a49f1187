/*
 * Turns raw multi-line command error text into display messages by matching each non-empty line
 * against ErrorInfoConvertEnum.getDisplay. convertErrorInfo collects a file path from every
 * matching line, while commandNotFound keeps only the first match. Both split input through
 * sourceParse and return the source unchanged when no line matches.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.ecs.ErrorInfoConvertEnum;

import java.util.ArrayList;
import java.util.List;

public class ErrorInfoConvertUtils {

    /**
     * @Title: convertErrorInfo
     * @Description:
     * 逐行与枚举类匹配，匹配成功的行取出其中的文件路径，以" ${路径}"形式追加到转换结果之后；无匹配时返回原内容。
     * @Param: [source, parameter]
     * @Return: java.lang.String
     */
    public static String convertErrorInfo(String source, String parameter) {
        List<String> stringList = sourceParse(source);

        String prefix = "";
        if (stringList != null && stringList.size() > 0) {
            for (String string : stringList) {
                //对匹配上的字符串进行替换，其他不替换，如 E: Unable to correct problems, you have held broken packages.
                String convertResult = ErrorInfoConvertEnum.getDisplay(string);
                if (StringUtils.isEmpty(convertResult)) {
                    continue;
                }
                // Takes the text between the first ": " and the last ":". For example, "E:
                // /var/lib/dpkg/lock: busy" gives "/var/lib/dpkg/lock". A matching line needs ": "
                // with a later colon for these indexes to be valid.
                String filePath = string.substring(string.indexOf(": ") + 2, string.lastIndexOf(":"));
                // The first match's display text starts the result, and every match, the first
                // included, appends " ${path}", e.g. "display ${p1} ${p2}".
                if (StringUtils.isEmpty(prefix)) {
                    prefix = convertResult;
                }
                prefix += " ${" + filePath + "}";
            }
        }
        if (StringUtils.isEmpty(prefix)) {
            return source;
        }
        return prefix;
    }

    /**
     * @Title: commandNotFound
     * @Description:
     * 逐行与枚举类匹配，返回第一个匹配成功的转换结果；无匹配时返回原内容。
     * @Param: [source]
     * @Return: java.lang.String
     */
    public static String commandNotFound(String source) {
        List<String> stringList = sourceParse(source);
        String prefix = "";
        if (stringList != null && stringList.size() > 0) {
            for (String string : stringList) {
                String convertResult = ErrorInfoConvertEnum.getDisplay(string);
                if (StringUtils.isNotEmpty(convertResult)) {
                    // Stops at the first line that has a display text.
                    prefix = prefix + convertResult;
                    break;
                }
            }
        }
        if (StringUtils.isEmpty(prefix)) {
            return source;
        }
        return prefix;
    }

    /**
     * Returns null for empty input; otherwise the non-empty lines split on \n, where a preceding
     * \r stays at the end of its line.
     */
    private static List<String> sourceParse(String source) {
        if (StringUtils.isNotEmpty(source)) {
            String[] split = source.split("\\n");
            List<String> result = new ArrayList<>(split.length);
            for (int i = 0; i < split.length; i++) {
                String element = split[i];
                if (StringUtils.isNotEmpty(element)) {
                    result.add(element);
                }
            }
            return result;
        }
        return null;
    }
}
