/*
 * Turns raw notification text into a Hit holding pickup codes plus an optional site, cell label
 * and courier name, or returns null. parse normalizes the text and requires a pickup keyword. It
 * then tries code strategies from most to least certain and stops at the first that yields a code:
 * the 凭…到…取件 sentence, a keyword such as 取件码 followed by a code, a segmented code like 12-3-4, and
 * finally a unique longest 4 to 8 digit run. isParcelNotice applies the same gate without
 * extracting, so a caller can tell an unparseable pickup notice from unrelated text.
 */
package com.selvinix.hangyuantong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取件通知解析:从短信/推送原文里抠取"取件码 + 提货点 + 柜格号 + 快递公司"。
 * <p>
 * 纯函数(无 Android 依赖)。规则:
 * <ol>
 *   <li>「凭 + 码 + 到xxx取件」是收件短信最标准格式 → 确定性最高。</li>
 *   <li>其次「取件码/取货码/提货码」后跟码。</li>
 *   <li>都没有 → 宽松兜底(分段码 / 最长纯数字),再不行交给调用方走待核对。</li>
 * </ol>
 * 先要求文本含"看起来像取件的语义词"(见 isParcelNotice)。
 */
final class ParcelParse {

    private ParcelParse() {}

    /** 取件码命中。 */
    static final class Hit {
        final List<String> codes;  // 去重保序,首个 = 主码
        final String code;         // codes.get(0)
        final String cell;         // 柜格号(如 C7),可空
        final String site;         // 提货点(如 某某快递柜),可空
        final String brand;        // 快递公司,默认"快递"

        /**
         * codes must be non-empty because code is its first element. The list is wrapped
         * unmodifiable but not copied.
         */
        Hit(List<String> codes, String cell, String site, String brand) {
            this.codes = Collections.unmodifiableList(codes);
            this.code = codes.get(0);
            this.cell = cell;
            this.site = site;
            this.brand = brand;
        }
    }

    // ---------- 预编译正则 ----------
    private static final Pattern PING = Pattern.compile(
            "凭\\s*(?:码\\s*)?([0-9A-Za-z「」『』【】\\[\\]\\-—–·,，、;；\\s]{2,60}?)\\s*到([^，。；;\\n]{2,40}?)\\s*取件");
    /**
     * A token starts with a letter or digit and is 2 to 20 alphanumerics or dashes. Commas,
     * brackets and spaces inside a PING block therefore split it into separate tokens.
     */
    private static final Pattern TOKEN = Pattern.compile("[0-9A-Za-z][0-9A-Za-z\\-—–·]{1,19}");
    /**
     * Matches a label of 1 or 2 uppercase letters plus 1 to 3 digits at the very end of the site,
     * such as C7.
     */
    private static final Pattern CELL = Pattern.compile("([A-Z]{1,2}\\d{1,3})\\s*$");
    /**
     * Up to 8 non-alphanumeric characters may sit between the keyword and a code of 3 to 20
     * characters. For example, '取件码：A12-3' captures 'A12-3'.
     */
    private static final Pattern HEAD = Pattern.compile("(?:取件码|取货码|取件号|提货码|开箱码|取件口令|凭码|提取码|取件密码|柜机码|格口码)[^0-9A-Za-z]{0,8}?([0-9A-Za-z][0-9A-Za-z\\-—–·]{2,19})");
    /**
     * Two or three groups of 1 to 4 digits, joined by dash-like characters or a dot.
     */
    private static final Pattern SEG = Pattern.compile("\\d{1,4}[-—–·.]\\d{1,4}(?:[-—–·.]\\d{1,4})?");
    /**
     * Rejects segmented matches that are a four-digit group followed by two 1 to 2 digit groups,
     * which is the shape of a date.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}[-—–·.]\\d{1,2}[-—–·.]\\d{1,2}");
    /**
     * The lookarounds stop a match from being a slice of a longer number, so a run of 9 or more
     * digits yields no match at all.
     */
    private static final Pattern DIGITS = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");
    /**
     * Used with matches(), so only an exact four-digit run from 1800 to 2099 is skipped in the
     * digit fallback.
     */
    private static final Pattern YEAR = Pattern.compile("1[89]\\d{2}|20\\d{2}");

    // 站点:「地址：...」收件短信标准格式,优先
    private static final Pattern ADDR = Pattern.compile("地址\\s*[：:]\\s*([^，。；;\\n]{4,60})");
    // 站点:「已到/请前往/已放入/到<站点标识词>」无「凭码」短信
    private static final String SITE_SUFFIX =
            "近邻宝|驿站|快递柜|丰巢|柜机|格口|自提点|自提柜|提货点|服务点|服务站|服务部|营业点|门店|超市|便利店|药房|代收点|代收|中心|站点";
    /**
     * The lazy group ends at the first suffix word reached, so '已到XX驿站A区' yields 'XX驿站'.
     */
    private static final Pattern SITE_MARK = Pattern.compile(
            "(?:已到|已到达|已送至|已送达|已放入|已放至|已投柜|已投递|已投放|已存放|已入柜|已放|到达|抵达|请到|请前往|请至|请去|前往|送至|送往|放到|投至)"
                    + "([^，。！!？?；;\\s]{2,60}?(?:" + SITE_SUFFIX + "))");

    // ---------- 快递公司识别 ----------
    // 顺序即优先级:先匹配到者胜出。
    private static final String[][] BRANDS = {
            {"近邻宝", "近邻宝"}, {"菜鸟", "菜鸟"}, {"丰巢", "丰巢"}, {"京东", "京东"},
            {"顺丰", "顺丰"}, {"中通", "中通"}, {"圆通", "圆通"}, {"申通", "申通"},
            {"韵达", "韵达"}, {"极兔", "极兔"}, {"邮政", "邮政"}, {"EMS", "邮政"},
            {"拼多多", "拼多多"}, {"兔喜", "兔喜"}, {"妈妈驿站", "妈妈驿站"}
    };
    // 【菜鸟】/【京东】等开头的品牌标签
    private static final Pattern SIGN = Pattern.compile("^\\s*[【\\[]([^】\\]]{2,8})[】\\]]");

    /** 是否像"取件通知"(语义门槛)。 */
    static boolean isParcelNotice(String raw) {
        // Applies the same no-break-space replacement, 6-character minimum and keyword gate as
        // parse, so any text parse accepts also passes here.
        if (raw == null) return false;
        String m = raw.replace('\u00a0', ' ').trim();
        return m.length() >= 6 && looksLikeParcel(m);
    }

    /** 解析取件码;不是取件码返回 null。 */
    static Hit parse(String raw) {
        if (raw == null) return null;
        // No-break spaces become plain spaces first, because neither trim nor the regex \s treats
        // them as whitespace.
        String msg = raw.replace('\u00a0', ' ').trim();
        if (msg.length() < 6) return null;
        if (!looksLikeParcel(msg)) return null;

        // The brand is computed once, whichever code strategy wins.
        final String brand = brandOf(msg);

        List<String> codes = null;
        String site = null;
        String cell = null;

        Matcher m = PING.matcher(msg);
        if (m.find()) {
            // Only tokens with at least three digits survive. A block of letters or short labels
            // leaves codes null, and the keyword strategy runs next.
            List<String> scanned = scanCodes(m.group(1));
            if (!scanned.isEmpty()) {
                codes = scanned;
                // A cell label at the end of the site is split off: 'XX驿站C7' gives cell C7 and
                // site XX驿站.
                site = m.group(2).trim();
                Matcher c = CELL.matcher(site);
                if (c.find()) {
                    cell = c.group(1);
                    site = site.substring(0, c.start()).trim();
                }
                // A site that was only a cell label becomes null, so siteOf can search the whole
                // text later.
                if (site != null && site.isEmpty()) site = null;
            }
        }

        if (codes == null) {
            Matcher h = HEAD.matcher(msg);
            // The first keyword match whose capture contains a digit wins; an all-letter capture
            // lets the scan move on to the next match.
            while (h.find()) {
                String c = tidy(h.group(1));
                if (plausible(c)) {
                    codes = Collections.singletonList(c);
                    break;
                }
            }
        }

        if (codes == null) {
            // 分段码 12-3-4;日期和金额(¥ / 元/块/圆)跳过
            Matcher s = SEG.matcher(msg);
            while (s.find()) {
                String seg = s.group();
                if (DATE.matcher(seg).matches()) continue;
                // Requires at least four digits in total, so 1-2 and 12-3 are skipped but 12-34 is
                // kept.
                if (seg.replaceAll("[^0-9]", "").length() < 4) continue;
                if (isAmount(msg, s.start(), s.end())) continue;
                codes = Collections.singletonList(tidy(seg));
                break;
            }
        }

        if (codes == null) {
            // 纯数字兜底:只有唯一的最长数字串才采用
            List<String> nums = new ArrayList<>();
            Matcher d = DIGITS.matcher(msg);
            while (d.find()) {
                String n = d.group();
                if (YEAR.matcher(n).matches()) continue;
                if (isAmount(msg, d.start(), d.end())) continue;  // 跳过金额
                nums.add(n);
            }
            // Ties leave codes null: 1234 beside 5678 picks nothing, while 123456 beside 1234
            // picks 123456.
            if (!nums.isEmpty()) {
                int maxLen = 0;
                for (String n : nums) maxLen = Math.max(maxLen, n.length());
                String best = null;
                int cnt = 0;
                for (String n : nums) {
                    if (n.length() == maxLen) { cnt++; best = n; }
                }
                if (cnt == 1) codes = Collections.singletonList(best);
            }
        }

        // None of the strategies found a code; capture then checks isParcelNotice to decide
        // whether to store the text as pending.
        if (codes == null) return null;

        String code = codes.get(0);
        if (site == null) site = siteOf(msg);  // 无「凭码」时,从「地址：/已到…」抠站点
        // cellOf skips a label equal to the code, so a code such as A12 is not also reported as
        // the cell.
        if (cell == null) cell = cellOf(msg, code);
        return new Hit(codes, cell, site, brand);
    }

    private static boolean looksLikeParcel(String m) {
        return m.contains("取件") || m.contains("取货") || m.contains("提货")
                || m.contains("领取") || m.contains("到站") || m.contains("到柜")
                || m.contains("入柜") || m.contains("代收") || m.contains("驿站")
                || m.contains("取件码") || m.contains("格口码") || m.contains("开箱码");
    }

    /**
     * Keeps tokens in order of appearance without duplicates; for example, '1234, 1234 5678'
     * yields [1234, 5678].
     */
    private static List<String> scanCodes(String block) {
        List<String> out = new ArrayList<>();
        Matcher t = TOKEN.matcher(block);
        while (t.find()) {
            String tk = tidy(t.group());
            if (!plausible(tk)) continue;
            if (tk.replaceAll("[^0-9]", "").length() < 3) continue;
            if (!out.contains(tk)) out.add(tk);
        }
        return out;
    }

    private static String brandOf(String msg) {
        // A leading 【…】 or [...] tag is checked first, so '【丰巢】…顺丰…' gives 丰巢. Otherwise the whole
        // text is scanned in BRANDS order, and 快递 is the default.
        Matcher sg = SIGN.matcher(msg);
        if (sg.find()) {
            String s = sg.group(1);
            for (String[] kv : BRANDS) {
                if (s.contains(kv[0])) return kv[1];
            }
        }
        for (String[] kv : BRANDS) {
            if (msg.contains(kv[0])) return kv[1];
        }
        return "快递";
    }

    /** 提货点:「地址：」标准格式优先,否则「已到/请前往…<站点词>」——适配不含「凭码」的短信模板。 */
    private static String siteOf(String msg) {
        Matcher a = ADDR.matcher(msg);
        if (a.find()) {
            String s = a.group(1).trim();
            // Cuts at the earliest half-width or full-width opening parenthesis, but only when at
            // least 4 characters precede it, so 'ABCD(EF)' becomes 'ABCD'.
            int p = s.indexOf('('), q = s.indexOf('（');
            if (q >= 0) p = (p >= 0 ? Math.min(p, q) : q);
            if (p >= 4) s = s.substring(0, p).trim();
            if (s.length() >= 4) return s;
        }
        Matcher k = SITE_MARK.matcher(msg);
        if (k.find()) {
            // Leading colons after a marker, as in '前往：XX驿站', are removed.
            String s = k.group(1).trim().replaceAll("^[：:\\s]+", "");
            if (s.length() >= 2) return s;
        }
        return null;
    }

    /** 柜格号:短标签(A5/C12),与码不同、后不接字母数字;返回首个。 */
    private static String cellOf(String msg, String code) {
        // The lookahead rejects labels followed by an ASCII letter or digit, so 'C7号' gives C7
        // while 'AB123X' gives nothing.
        Matcher c = Pattern.compile("([A-Z]{1,2}\\d{1,3})(?![0-9A-Za-z])").matcher(msg);
        while (c.find()) {
            String v = c.group(1);
            if (!v.equals(code)) return v;
        }
        return null;
    }

    /** 紧邻数字后是否"元/块/圆"或前缀币符——即该数字是金额而非取件码。 */
    private static boolean isAmount(String msg, int start, int end) {
        // Spaces after the number are skipped before the unit check, so '20 元' counts as an
        // amount. A ¥ or full-width ￥ directly before the number also counts.
        int j = end;
        while (j < msg.length() && msg.charAt(j) == ' ') j++;
        if (j < msg.length() && "元块圆".indexOf(msg.charAt(j)) >= 0) return true;
        if (start > 0) {
            char p = msg.charAt(start - 1);
            if (p == '\u00A5' || p == '￥') return true;
        }
        return false;
    }

    /** 含数字(必要条件)。 */
    private static boolean plausible(String t) {
        // Character.isDigit also accepts non-ASCII digits.
        if (t == null) return false;
        for (int i = 0; i < t.length(); i++) {
            if (Character.isDigit(t.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Strips surrounding brackets and quotes, then trailing punctuation, then turns middle dots
     * and dashes into '-'. For example, '「12·3—4」' becomes '12-3-4'.
     */
    private static String tidy(String s) {
        String t = s == null ? "" : s.trim();
        t = trimChars(t, "【】[]（）()「」\"'‘’");
        int e = t.length();
        while (e > 0 && "。.，,！!？?；;、：:".indexOf(t.charAt(e - 1)) >= 0) e--;
        t = t.substring(0, e);
        return t.replace('·', '-').replace('—', '-').replace('–', '-').trim();
    }

    private static String trimChars(String t, String junk) {
        // Only characters at either end are removed, and inner ones stay; a string made entirely
        // of junk characters becomes empty.
        int s = 0, e = t.length();
        while (s < e && junk.indexOf(t.charAt(s)) >= 0) s++;
        while (e > s && junk.indexOf(t.charAt(e - 1)) >= 0) e--;
        return t.substring(s, e);
    }
}
