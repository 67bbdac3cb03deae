import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files in the formats their readers in the code fix. The art is blank
 * placeholders: flat fills of the sizes the code cuts from them.
 *
 * Run from the project folder: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeFile("cmcc_60.png", png(60, 60, 0x2060c0));
        writeFile("JavaPowered.png", png(80, 80, 0xe07020));
        writeFile("logo_pub.png", png(100, 60, 0x3080e0));
        writeFile("logo141x120_fullurl.png", png(141, 120, 0x40a040));
        writeFile("title_176x208-32c.png", png(176, 208, 0x802020));
        writeFile("mc.png", png(32, 24, 0xc0a020));

        DataOutputStream font = out("font_11x16.cf");
        font.writeInt(11);
        font.writeInt(16);
        bytes(font, png(110, 16, 0xffffff));
        font.close();

        strings("misc.bin",
                "赛道长度：%length%米",
                "",
                "",
                "<hal=1;>感谢 游玩<brk>欢迎 再来",
                "<hal=1;>制作 人员<vsp=%spc%;>程序 设计<vsp=%spc%;>美术 设计<vsp=%spc%;>音乐 音效",
                "<hal=1;>游戏 帮助<vsp=4;><spr=0;hal=0;hsp=2;vsp=2;wrp=1;>上键 加速 下键 刹车 或 倒车 左右键 转向"
                        + "<pag><spr=1;hal=0;hsp=2;vsp=2;wrp=1;>撞墙 会 停下 爆炸 会 让 坦克 打转"
                        + "<pag><spr=2;hal=0;hsp=2;vsp=2;wrp=1;>穿过 道具箱 得到 道具 按 5键 或 确认键 使用"
                        + "<pag><spr=3;hal=0;hsp=2;vsp=2;wrp=1;>炸弹<brk><spr=4;hal=0;hsp=2;vsp=2;wrp=1;>地雷"
                        + "<brk><spr=5;hal=0;hsp=2;vsp=2;wrp=1;>导弹<pag><spr=6;hal=0;hsp=2;vsp=2;wrp=1;>十连弹"
                        + "<brk><spr=7;hal=0;hsp=2;vsp=2;wrp=1;>冲击波",
                "选择坦克",
                "操控",
                "重量",
                "选择赛事",
                "积分",
                "总时间",
                "<hal=1;>无法 保存 游戏<brk>进度 不会 保留",
                "继续 努力！",
                "冠军！",
                "亚军！",
                "季军！",
                "圈数：%laps%",
                "第%lap%圈",
                "最后一圈！",
                "载入中…",
                "",
                "<hal=1;>跑跑坦克车<brk>版本 %version%");
        strings("menu.bin", "新游戏", "记录", "退出", "", "是", "否", "是否退出？", "选项", "帮助",
                "声音：开", "声音：关", "暂停", "继续", "退出比赛", "保存并退出", "返回", "保存并退出？",
                "不保存退出？", "关于");
        strings("tanks.bin", "红色猎豹", "蓝色闪电", "绿色巨人", "黄色旋风", "黑色堡垒", "白色幽灵");
        strings("cups.bin", "青铜杯", "白银杯", "黄金杯", "钻石杯");
        strings("tracks.bin", "沙漠赛道", "丛林赛道", "雪原赛道", "城市赛道", "峡谷赛道", "海滨赛道",
                "火山赛道", "草原赛道", "港口赛道", "古堡赛道", "冰湖赛道", "平原赛道", "山路赛道", "河谷赛道",
                "荒原赛道", "星空赛道");

        // 8 silent Standard MIDI Files, then 6 placeholder sounds for the speaker stand-in.
        DataOutputStream s = out("s.raw");
        for (int i = 0; i < 8; i++)
            bytes(s, new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
        s.close();
        DataOutputStream s2 = out("s2.raw");
        for (int i = 0; i < 6; i++)
            bytes(s2, new byte[4]);
        s2.close();

        // The tile sheet: ground tiles 0-26 and wall tiles 27-44, 8 per column; no map item images.
        BufferedImage sheet = new BufferedImage(144, 192, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < 45; t++)
            for (int y = 0; y < 24; y++)
                for (int x = 0; x < 24; x++)
                    sheet.setRGB((t >> 3) * 24 + x, (t & 7) * 24 + y, t < 27 ? 0x808080 : 0x206020);
        DataOutputStream tiles = out("tiles.raw");
        bytes(tiles, png(sheet));
        tiles.writeInt(0);
        tiles.writeInt(0);
        tiles.close();

        DataOutputStream res = out("res.bin");
        bytes(res, new byte[45]);
        byte[] trackData = new byte[16];
        byte[] lapCounts = new byte[16];
        for (int i = 0; i < 16; i++) {
            trackData[i] = (byte) i;
            lapCounts[i] = 2;
        }
        bytes(res, trackData);
        bytes(res, lapCounts);
        // Per heading, the 12x12 overlay sits 6 px from the frame's centre toward the heading.
        byte[] offsetX = new byte[16];
        byte[] offsetY = new byte[16];
        for (int h = 0; h < 16; h++) {
            offsetX[h] = (byte) (6 + Math.round(6 * Math.sin(h * Math.PI / 8)));
            offsetY[h] = (byte) (8 - Math.round(6 * Math.cos(h * Math.PI / 8)));
        }
        bytes(res, offsetX);
        bytes(res, offsetY);
        int[] kartColors = {0xd02020, 0x2040d0, 0x20a020, 0xe0c020, 0x303030, 0xf0f0f0};
        for (int k = 0; k < 6; k++)
            bytes(res, png(96, 96, kartColors[k]));
        bytes(res, png(104, 152, 0xe0b030)); // cup trophies
        bytes(res, png(24, 144, 0x4070a0)); // kart icons
        bytes(res, png(38, 190, 0xff8000)); // explosion
        bytes(res, png(64, 64, 0xa0a0a0)); // missile and ring units
        bytes(res, png(20, 120, 0xa06020)); // item box
        bytes(res, png(48, 72, 0xc0c0c0)); // small units, shield, arrows, stars, wheels
        bytes(res, png(24, 144, 0x6060a0)); // item icons
        bytes(res, png(15, 160, 0xf0f0f0)); // soft-key and marker icons
        bytes(res, png(12, 4, 0x20c020)); // speed bar step
        bytes(res, png(1, 1, 0));
        for (int size = 12; size <= 30; size += 6)
            bytes(res, png(size, size * 5, 0xffff00)); // countdown strips
        res.close();

        DataOutputStream lvs = out("lvs.raw");
        for (int t = 0; t < 16; t++)
            track(lvs);
        lvs.close();
    }

    /**
     * The one track layout, 16 x 20 tiles: a ring of road 4 tiles wide inside a wall border,
     * driven clockwise from the start line on the left side, heading up. Coordinates of gates,
     * flyover and units are in 3-px steps, 8 to a tile.
     */
    static void track(DataOutputStream out) throws IOException {
        int w = 16, h = 20;
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(w);
        map.write(h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                boolean inner = x >= 5 && x <= 10 && y >= 5 && y <= 14;
                map.write(border || inner ? 40 : 0);
            }
        bytes(out, map.toByteArray());

        bytes(out, new byte[] {0}); // no map items

        // Gates, each from end A (left of the driving direction, here the outer edge) to end B.
        int[][] gates = {
            {8, 48, 40, 48}, {8, 8, 40, 40}, {48, 8, 48, 40}, {80, 8, 80, 40},
            {120, 8, 88, 40}, {120, 56, 88, 56}, {120, 104, 88, 104}, {120, 152, 88, 120},
            {80, 152, 80, 120}, {48, 152, 48, 120}, {8, 152, 40, 120}, {8, 104, 40, 104}
        };
        byte[] aim = new byte[gates.length];
        java.util.Arrays.fill(aim, (byte) 64);
        bytes(out, aim);
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        g.write(gates.length);
        for (int[] gate : gates) {
            g.write(0);
            for (int v : gate)
                g.write(v);
        }
        bytes(out, g.toByteArray());

        bytes(out, b(0, 3, 64, 24, 104, 80, 64, 136)); // flyover

        // Item boxes across the top and bottom straights.
        bytes(out, b(0, 64, 12, 0, 64, 22, 0, 64, 32, 0, 64, 124, 0, 64, 134, 0, 64, 144));
    }

    static DataOutputStream out(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    static void writeFile(String name, byte[] data) throws IOException {
        DataOutputStream out = out(name);
        out.write(data);
        out.close();
    }

    static void bytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] b(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return data;
    }

    static void strings(String name, String... strings) throws IOException {
        DataOutputStream out = out(name);
        out.writeInt(strings.length);
        for (String s : strings)
            out.writeUTF(s);
        out.close();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
