/*
 * Loads a UTF-8 data file of '|'-separated lines, kind first, into instruments with their daily
 * bars and session ticks, news-style items, account, key and lists, then derives market views from
 * it on demand. A session line must come before any tick line, since ticks are stored as indexes
 * into the session's minute list, and an instrument's stock or index line before its bar, tick,
 * exright, bexright or forecast lines; a bad line fails the whole load as an IOException naming
 * the line. Each derived view takes a minute index upTo and uses only ticks up to it: the intraday
 * series, today's bar, the quote, K-lines built from minute points or daily bars, and indicator
 * series whose second value is a mean of up to five bars or, for QKX, a band two deviations above.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data file (stubs/market.txt) and everything computed from it: quotes, the
 * intraday minute series, K-lines of every period, and the server-side indicators.
 */
final class Market {
    /** One daily or minute bar; prices in 1/10^decimals yuan, volume in lots, amount in price units x shares. */
    static final class Bar {
        long date;
        long open;
        long high;
        long low;
        long close;
        long volume;
        long amount;

        Bar(long date, long open, long high, long low, long close, long volume) {
            this.date = date;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }
    }

    static final class Tick {
        final int minute;
        final long price;
        final long volume;

        Tick(int minute, long price, long volume) {
            this.minute = minute;
            this.price = price;
            this.volume = volume;
        }
    }

    /** One point of the intraday series: minute index, HHMM, price, volume, average price. */
    static final class Point {
        int hhmm;
        long price;
        long volume;
        long average;
        long amount;
    }

    static final class Item {
        final String code;
        final String date;
        final String title;
        final String text;

        Item(String code, String date, String title, String text) {
            this.code = code;
            this.date = date;
            this.title = title;
            this.text = text;
        }
    }

    static final class Instrument {
        final String code;
        final String name;
        final String initials;
        final int decimals;
        final long floatShares;
        final boolean index;
        final List<Bar> bars = new ArrayList<Bar>();
        final List<Tick> ticks = new ArrayList<Tick>();
        final List<long[]> exrights = new ArrayList<long[]>();
        final List<long[]> bexrights = new ArrayList<long[]>();

        Instrument(String code, String name, String initials, int decimals, long floatShares, boolean index) {
            this.code = code;
            this.name = name;
            this.initials = initials;
            this.decimals = decimals;
            this.floatShares = floatShares;
            this.index = index;
        }

        long preClose() {
            return bars.isEmpty() ? 0 : bars.get(bars.size() - 1).close;
        }
    }

    String resourceVersion = "1";
    String account;
    String password;
    BigInteger modulus;
    BigInteger privateExponent;
    int sessionDate;
    final List<Integer> sessionMinutes = new ArrayList<Integer>();
    final Map<String, Instrument> instruments = new LinkedHashMap<String, Instrument>();
    /** Entries of the code index without prices (listed lines): {code, name, initials}. */
    final List<String[]> listed = new ArrayList<String[]>();
    final List<Item> news = new ArrayList<Item>();
    final List<Item> mines = new ArrayList<Item>();
    final List<Item> grails = new ArrayList<Item>();
    final List<Item> helps = new ArrayList<Item>();
    final List<String> tickers = new ArrayList<String>();
    /** Earnings per share by year (forecast lines): code -> {year, eps in 1/100}. */
    final Map<String, List<long[]>> forecasts = new LinkedHashMap<String, List<long[]>>();
    /** Hand-off pages (contact lines): {kind tel/url/sms, name, value}. */
    final List<String[]> contacts = new ArrayList<String[]>();
    /** Further servers for the login's address list (server lines): "name;host:port;http://host:port/". */
    final List<String> servers = new ArrayList<String>();

    static Market load(InputStream in) throws IOException {
        Market m = new Market();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int lineNo = 0;
        while ((line = r.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                m.add(f);
            } catch (RuntimeException e) {
                throw new IOException("market data line " + lineNo + ": " + e, e);
            }
        }
        return m;
    }

    private void add(String[] f) {
        String kind = f[0];
        if (kind.equals("resource")) {
            resourceVersion = f[1];
        } else if (kind.equals("account")) {
            account = f[1];
            password = f[2];
        } else if (kind.equals("key")) {
            modulus = new BigInteger(f[1], 16);
            privateExponent = new BigInteger(f[2], 16);
        } else if (kind.equals("session")) {
            sessionDate = Integer.parseInt(f[1]);
            buildSessionMinutes(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        } else if (kind.equals("stock") || kind.equals("index")) {
            instruments.put(f[1], new Instrument(f[1], f[2], f[3], Integer.parseInt(f[4]),
                    Long.parseLong(f[5]), kind.equals("index")));
        } else if (kind.equals("listed")) {
            listed.add(new String[] {f[1], f[2], f[3]});
        } else if (kind.equals("bar")) {
            Bar b = new Bar(Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4]),
                    Long.parseLong(f[5]), Long.parseLong(f[6]), Long.parseLong(f[7]));
            b.amount = b.volume * 100 * (b.open + b.close) / 2;
            get(f[1]).bars.add(b);
        } else if (kind.equals("tick")) {
            int minute = sessionMinutes.indexOf(Integer.valueOf(Integer.parseInt(f[2])));
            if (minute < 0) {
                throw new IllegalArgumentException("tick outside the session: " + f[2]);
            }
            get(f[1]).ticks.add(new Tick(minute, Long.parseLong(f[3]), Long.parseLong(f[4])));
        } else if (kind.equals("exright")) {
            get(f[1]).exrights.add(new long[] {Long.parseLong(f[2]), Long.parseLong(f[3]),
                    Long.parseLong(f[4]), Long.parseLong(f[5]), Long.parseLong(f[6])});
        } else if (kind.equals("bexright")) {
            get(f[1]).bexrights.add(new long[] {Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])});
        } else if (kind.equals("news")) {
            news.add(new Item(null, null, f[1], unescape(f[2])));
        } else if (kind.equals("mine")) {
            mines.add(new Item(f[1], f[2], f[3], unescape(f[4])));
        } else if (kind.equals("grail")) {
            grails.add(new Item(null, f[1], null, unescape(f[2])));
        } else if (kind.equals("ticker")) {
            tickers.add(unescape(f[1]));
        } else if (kind.equals("forecast")) {
            get(f[1]);
            List<long[]> list = forecasts.get(f[1]);
            if (list == null) {
                list = new ArrayList<long[]>();
                forecasts.put(f[1], list);
            }
            list.add(new long[] {Long.parseLong(f[2]), Long.parseLong(f[3])});
        } else if (kind.equals("contact")) {
            contacts.add(new String[] {f[1], f[2], f[3]});
        } else if (kind.equals("server")) {
            servers.add(f[1] + ";" + f[2] + ";" + f[3]);
        } else if (kind.equals("help")) {
            helps.add(new Item(null, null, f[1], unescape(f[2])));
        } else {
            throw new IllegalArgumentException("unknown line kind " + kind);
        }
    }

    private static String unescape(String s) {
        return s.replace("\\n", "\r\n");
    }

    /** Morning 09:30-11:30 and afternoon 13:01-15:00 (one point per minute, the first being 09:30). */
    private void buildSessionMinutes(int start, int end) {
        int t = start / 100 * 60 + start % 100;
        int stop = end / 100 * 60 + end % 100;
        for (; t <= stop; t++) {
            if (t > 11 * 60 + 30 && t <= 13 * 60) {
                continue;
            }
            sessionMinutes.add(Integer.valueOf(t / 60 * 100 + t % 60));
        }
    }

    Instrument get(String code) {
        Instrument i = instruments.get(code);
        if (i == null) {
            throw new IllegalArgumentException("unknown instrument " + code);
        }
        return i;
    }

    List<Instrument> stocks() {
        List<Instrument> list = new ArrayList<Instrument>();
        for (Instrument i : instruments.values()) {
            if (!i.index) {
                list.add(i);
            }
        }
        return list;
    }

    Instrument index() {
        for (Instrument i : instruments.values()) {
            if (i.index) {
                return i;
            }
        }
        return null;
    }

    /**
     * Minute series of the session day up to minute index upTo (inclusive): last trade price at or
     * before each minute (the previous close before the first trade), summed volume, running average.
     */
    List<Point> intraday(Instrument ins, int upTo) {
        List<Point> points = new ArrayList<Point>();
        long price = ins.preClose();
        long cumVolume = 0;
        long cumAmount = 0;
        int t = 0;
        for (int m = 0; m <= upTo && m < sessionMinutes.size(); m++) {
            Point p = new Point();
            p.hhmm = sessionMinutes.get(m).intValue();
            while (t < ins.ticks.size() && ins.ticks.get(t).minute <= m) {
                Tick tick = ins.ticks.get(t++);
                if (tick.minute == m) {
                    p.volume += tick.volume;
                    p.amount += tick.volume * 100 * tick.price;
                }
                price = tick.price;
            }
            cumVolume += p.volume;
            cumAmount += p.amount;
            p.price = price;
            p.average = cumVolume > 0 ? cumAmount / (cumVolume * 100) : price;
            points.add(p);
        }
        return points;
    }

    /** Today's daily bar built from the ticks up to minute index upTo, or null before the first trade. */
    Bar today(Instrument ins, int upTo) {
        Bar bar = null;
        for (Tick t : ins.ticks) {
            if (t.minute > upTo) {
                break;
            }
            if (bar == null) {
                bar = new Bar(sessionDate, t.price, t.price, t.price, t.price, 0);
            }
            bar.high = Math.max(bar.high, t.price);
            bar.low = Math.min(bar.low, t.price);
            bar.close = t.price;
            bar.volume += t.volume;
            bar.amount += t.volume * 100 * t.price;
        }
        return bar;
    }

    static final int[] MINUTE_PERIODS = {1, 5, 15, 30, 60};

    /**
     * K-line of a period (0 1分钟 .. 4 60分钟, 5 日线, 6 周线, 7 月线): minute periods from the session
     * day's minute series, day/week/month aggregated from the daily bars and
     * today's bar.
     */
    List<Bar> kline(Instrument ins, int period, int upTo) {
        List<Bar> out = new ArrayList<Bar>();
        if (period < 5) {
            int span = MINUTE_PERIODS[Math.max(0, period)];
            List<Point> points = intraday(ins, upTo);
            // minute bars are dated (yyyymmdd - 19900000) * 10000 + hhmm, as the client reads them
            long day = (sessionDate - 19900000L) * 10000;
            int bucket = -1;
            Bar cur = null;
            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);
                // 09:30 opens the first bar; each bar is labelled with the minute that closes it
                int b = i == 0 ? 0 : (i - 1) / span;
                if (b != bucket) {
                    cur = new Bar(0, p.price, p.price, p.price, p.price, 0);
                    out.add(cur);
                    bucket = b;
                }
                cur.high = Math.max(cur.high, p.price);
                cur.low = Math.min(cur.low, p.price);
                cur.close = p.price;
                cur.volume += p.volume;
                cur.amount += p.amount;
                cur.date = day + p.hhmm;
            }
            return out;
        }
        List<Bar> days = new ArrayList<Bar>(ins.bars);
        Bar today = today(ins, upTo);
        if (today != null) {
            days.add(today);
        }
        if (period == 5) {
            return days;
        }
        Bar cur = null;
        long key = -1;
        for (Bar d : days) {
            long k = period == 6 ? weekKey(d.date) : d.date / 100;
            if (cur == null || k != key) {
                cur = new Bar(d.date, d.open, d.high, d.low, d.close, 0);
                out.add(cur);
                key = k;
            }
            cur.high = Math.max(cur.high, d.high);
            cur.low = Math.min(cur.low, d.low);
            cur.close = d.close;
            cur.volume += d.volume;
            cur.amount += d.amount;
            cur.date = d.date;
        }
        return out;
    }

    /** Monday-based week number since a fixed Monday (1970-01-05). */
    private static long weekKey(long yyyymmdd) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set((int) (yyyymmdd / 10000), (int) (yyyymmdd / 100 % 100) - 1, (int) (yyyymmdd % 100));
        long days = c.getTimeInMillis() / 86400000L;
        return (days - 4) / 7;
    }

    /** Latest quote: {last, open, high, low, volume, amount, preClose}. */
    long[] quote(Instrument ins, int upTo) {
        Bar t = today(ins, upTo);
        long pre = ins.preClose();
        if (t == null) {
            return new long[] {pre, pre, pre, pre, 0, 0, pre};
        }
        return new long[] {t.close, t.open, t.high, t.low, t.volume, t.amount, pre};
    }

    static String price(long v, int decimals) {
        StringBuilder sb = new StringBuilder();
        if (v < 0) {
            sb.append('-');
            v = -v;
        }
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        sb.append(v / scale);
        if (decimals > 0) {
            sb.append('.');
            String frac = String.valueOf(v % scale + scale).substring(1);
            sb.append(frac);
        }
        return sb.toString();
    }

    // ---- server-side indicators, computed from bars: value [0] and second value [2] per bar ----

    /** Names the client sends as tech=NAME (MainCanvas.getTechName). */
    static long[][] indicator(String name, List<Bar> bars, Instrument ins) {
        int n = bars.size();
        long[][] out = new long[n][2];
        String tech = name == null ? "" : name.toUpperCase();
        long acc = 0;
        for (int i = 0; i < n; i++) {
            Bar b = bars.get(i);
            long range = Math.max(1, b.high - b.low);
            long prev = i > 0 ? bars.get(i - 1).close : b.open;
            long v;
            if (tech.equals("ZLMM")) {
                // main-force buying: close against its 10-bar average, in 1/100 percent
                long ma = average(bars, i, 10);
                v = ma == 0 ? 0 : (b.close - ma) * 10000 / ma;
            } else if (tech.equals("BBD")) {
                // big-order balance: volume weighted by where the close sits in the range, cumulated
                acc += b.volume * (2 * b.close - b.high - b.low) / range;
                v = acc;
            } else if (tech.equals("JBCJ")) {
                acc += b.close >= prev ? b.volume : -b.volume;
                v = acc;
            } else if (tech.equals("DDJE")) {
                // big-order amount in 10 000 yuan: amount times the body share of the range
                v = b.amount * Math.abs(b.close - b.open) / range / 10000;
            } else if (tech.equals("ZJLX")) {
                // money flow: amount times the close location value, in 10 000 yuan
                v = b.amount * (2 * b.close - b.high - b.low) / range / 10000;
            } else if (tech.equals("SHSL")) {
                // retail holders estimate: turnover in 1/10000 of the float
                v = ins.floatShares > 0 ? b.volume * 100 * 10000 / ins.floatShares : b.volume;
            } else if (tech.equals("QKX")) {
                v = regression(bars, i, 20);
            } else {
                // CCBH and the rest: change of holdings, short against long volume average
                v = averageVolume(bars, i, 5) - averageVolume(bars, i, 20);
            }
            out[i][0] = v;
        }
        for (int i = 0; i < n; i++) {
            if (tech.equals("QKX")) {
                out[i][1] = out[i][0] + 2 * deviation(bars, i, 20, out[i][0]);
            } else {
                long sum = 0;
                int k = 0;
                for (int j = Math.max(0, i - 4); j <= i; j++, k++) {
                    sum += out[j][0];
                }
                out[i][1] = sum / k;
            }
        }
        return out;
    }

    private static long average(List<Bar> bars, int i, int n) {
        long sum = 0;
        int k = 0;
        for (int j = Math.max(0, i - n + 1); j <= i; j++, k++) {
            sum += bars.get(j).close;
        }
        return sum / k;
    }

    private static long averageVolume(List<Bar> bars, int i, int n) {
        long sum = 0;
        int k = 0;
        for (int j = Math.max(0, i - n + 1); j <= i; j++, k++) {
            sum += bars.get(j).volume;
        }
        return sum / k;
    }

    /** End point of the least-squares line through the last n closes. */
    private static long regression(List<Bar> bars, int i, int n) {
        int from = Math.max(0, i - n + 1);
        int k = i - from + 1;
        if (k < 2) {
            return bars.get(i).close;
        }
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int j = 0; j < k; j++) {
            double y = bars.get(from + j).close;
            sx += j;
            sy += y;
            sxx += (double) j * j;
            sxy += j * y;
        }
        double slope = (k * sxy - sx * sy) / (k * sxx - sx * sx);
        double icpt = (sy - slope * sx) / k;
        return Math.round(icpt + slope * (k - 1));
    }

    private static long deviation(List<Bar> bars, int i, int n, long centre) {
        int from = Math.max(0, i - n + 1);
        double s = 0;
        int k = 0;
        for (int j = from; j <= i; j++, k++) {
            double d = bars.get(j).close - centre;
            s += d * d;
        }
        return Math.round(Math.sqrt(s / k));
    }
}
