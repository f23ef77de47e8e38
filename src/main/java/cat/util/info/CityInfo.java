/*
 * Holds hard-coded tables of Chinese provinces, cities and city sections, and answers lookups
 * between their numeric codes and names. A static initializer runs once when the class loads and
 * parses the string tables into four HashMaps. After that the static query methods only read those
 * maps or the province array. Province codes are not stored anywhere; they are derived as a
 * position in the province list plus one. Lookups that find nothing return null for names and
 * arrays, and 0 for codes. Arrays built from sets come back in HashSet iteration order, not
 * sorted.
 */
package cat.util.info;

import cat.types.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Only static data and static methods; there is no instance state, and every method works from the
 * tables loaded at class initialization.
 */
public class CityInfo
{
    /**
     * A province's position in this array, plus one, is its province code. Index 0 ("广东") is code
     * 1 and index 30 ("新疆") is code 31, so the array length of 31 bounds the valid codes 1..31.
     * The province column of CityInfoList uses the same numbering, and reordering this array would
     * change which province every city row points to.
     */
    final static String[] ProvinceList = {
        "广东", "北京", "上海", "天津", "重庆", "河北", "山西", "内蒙古", "辽宁", "吉林",      //0 ~ 9
        "江西", "山东", "河南", "湖北", "湖南", "黑龙江", "江苏", "浙江", "安徽", "福建",      //10 ~ 19
        "云南", "陕西", "甘肃", "青海", "宁夏", "广西", "海南", "四川", "贵州", "西藏",      //20 ~ 29
        "新疆"                                                                                                     //30
    };

    /**
     * Each row is { city code, city name, province code }, all as strings, and the static block
     * parses the first and third with new Integer. The province code must be a 1-based position in
     * ProvinceList; for example, "1" on the "广州" row points to index 0, "广东". Some names appear
     * under more than one code ("珲春" under 438 and 440, "吉首" under 743 and 748, "山南" under 893 and
     * 983, "重庆" under 23 and 811). That affects name-to-code lookups, as the static block notes.
     */
    final static String[][] CityInfoList = {
            { "20",  "广州",        "1" },       //  广东省
            { "660", "汕尾",        "1" },
            { "661", "潮阳",        "1" },
            { "662", "阳江",        "1" },
            { "663", "揭阳",        "1" },
            { "668", "茂名",        "1" },
            { "750", "江门",        "1" },
            { "751", "韶关",        "1" },
            { "752", "惠州",        "1" },
            { "753", "梅州",        "1" },
            { "754", "汕头",        "1" },
            { "755", "深圳",        "1" },
            { "756", "珠海",        "1" },
            { "757", "佛山",        "1" },
            { "758", "肇庆",        "1" },
            { "759", "湛江",        "1" },
            { "760", "中山",        "1" },
            { "762", "河源",        "1" },
            { "763", "清远",        "1" },
            { "765", "顺德",        "1" },
            { "766", "云浮",        "1" },
            { "768", "潮州",        "1" },
            { "769", "东莞",        "1" },

            { "10",  "北京",        "2" },       //  北京市

            { "21",  "上海",        "3" },       //  上海市

            { "22",  "天津",        "4" },       //  天津市

            { "23",  "重庆",        "5" },       //  重庆市

            { "310", "邯郸",        "6" },       //  河北省
            { "311", "石家庄",      "6" },
            { "312", "保定",        "6" },
            { "313", "张家口",      "6" },
            { "314", "承德",        "6" },
            { "315", "唐山",        "6" },
            { "316", "廊坊",        "6" },
            { "317", "沧州",        "6" },
            { "318", "衡水",        "6" },
            { "319", "邢台",        "6" },
            { "335", "秦皇岛",      "6" },

            { "349", "朔州",        "7" },       //  山西省
            { "350", "忻州",        "7" },
            { "351", "太原",        "7" },
            { "352", "大同",        "7" },
            { "353", "阳泉",        "7" },
            { "354", "榆次",        "7" },
            { "355", "长治",        "7" },
            { "356", "晋城",        "7" },
            { "357", "临汾",        "7" },
            { "358", "离石",        "7" },
            { "359", "运城",        "7" },

            { "470", "海拉尔",      "8" },       //  内蒙古自治区
            { "471", "呼和浩特",    "8" },
            { "472", "包头",        "8" },
            { "473", "乌海",        "8" },
            { "474", "集宁",        "8" },
            { "475", "通辽",        "8" },
            { "476", "赤峰",        "8" },
            { "477", "东胜",        "8" },
            { "478", "临河",        "8" },
            { "479", "锡林浩特",    "8" },
            { "482", "乌兰浩特",    "8" },
            { "483", "阿拉善左旗",  "8" },

            { "24",  "沈阳",        "9" },       //  辽宁省
            { "410", "铁岭",        "9" },
            { "411", "大连",        "9" },
            { "412", "鞍山",        "9" },
            { "413", "抚顺",        "9" },
            { "414", "本溪",        "9" },
            { "415", "丹东",        "9" },
            { "416", "锦州",        "9" },
            { "417", "营口",        "9" },
            { "418", "阜新",        "9" },
            { "419", "辽阳",        "9" },
            { "421", "瓦房店",      "9" },
            { "427", "盘锦",        "9" },
            { "429", "锦西",        "9" },

            { "431", "长春",        "10" },      //  吉林省
            { "432", "吉林",        "10" },
            { "433", "延吉",        "10" },
            { "434", "四平",        "10" },
            { "435", "通化",        "10" },
            { "436", "白城",        "10" },
            { "437", "辽源",        "10" },
            { "438", "珲春",        "10" },
            { "439", "浑江",        "10" },
            { "440", "珲春",        "10" },
            { "448", "梅河口",      "10" },

            { "701", "鹰潭",        "11" },      //  江西省
            { "790", "新余",        "11" },
            { "791", "南昌",        "11" },
            { "792", "九江",        "11" },
            { "793", "上饶",        "11" },
            { "794", "抚州",        "11" },
            { "795", "宜春",        "11" },
            { "796", "吉安",        "11" },
            { "797", "赣州",        "11" },
            { "798", "景德镇",      "11" },
            { "799", "萍乡",        "11" },

            { "530", "荷泽",        "12" },      //  山东省
            { "531", "济南",        "12" },
            { "532", "青岛",        "12" },
            { "533", "淄博",        "12" },
            { "534", "德州",        "12" },
            { "535", "烟台",        "12" },
            { "536", "潍坊",        "12" },
            { "537", "济宁",        "12" },
            { "538", "泰安",        "12" },
            { "539", "临沂",        "12" },
            { "543", "滨州",        "12" },
            { "546", "东营",        "12" },
            { "631", "威海",        "12" },
            { "632", "枣庄",        "12" },
            { "633", "日照",        "12" },
            { "634", "莱芜",        "12" },
            { "635", "聊城",        "12" },

            { "370", "商丘",        "13" },      //  河南省
            { "371", "郑州",        "13" },
            { "372", "安阳",        "13" },
            { "373", "新乡",        "13" },
            { "374", "许昌",        "13" },
            { "375", "平顶山",      "13" },
            { "376", "信阳",        "13" },
            { "377", "南阳",        "13" },
            { "378", "开封",        "13" },
            { "379", "洛阳",        "13" },
            { "391", "焦作",        "13" },
            { "392", "鹤壁",        "13" },
            { "393", "濮阳",        "13" },
            { "394", "周口",        "13" },
            { "395", "漯河",        "13" },
            { "396", "驻马店",      "13" },
            { "397", "潢川",        "13" },
            { "398", "三门峡",      "13" },

            { "27",  "武汉",        "14" },      //  湖北省
            { "710", "襄樊",        "14" },
            { "711", "鄂州",        "14" },
            { "712", "孝感",        "14" },
            { "713", "黄冈",        "14" },
            { "714", "黄石",        "14" },
            { "715", "咸宁",        "14" },
            { "716", "荆州",        "14" },
            { "717", "宜昌",        "14" },
            { "718", "利川",        "14" },
            { "719", "十堰",        "14" },
            { "722", "随州",        "14" },
            { "724", "荆门",        "14" },
            { "728", "天门",        "14" },

            { "730", "岳阳",        "15" },      //  湖南省
            { "731", "长沙",        "15" },
            { "732", "湘潭",        "15" },
            { "733", "株洲",        "15" },
            { "734", "衡阳",        "15" },
            { "735", "郴州",        "15" },
            { "736", "常德",        "15" },
            { "737", "益阳",        "15" },
            { "738", "娄底",        "15" },
            { "739", "邵阳",        "15" },
            { "743", "吉首",        "15" },
            { "744", "张家界",      "15" },
            { "745", "怀化",        "15" },
            { "746", "永州",        "15" },
            { "748", "吉首",        "15" },

            { "450", "阿城",        "16" },      //  黑龙江省
            { "451", "哈尔滨",      "16" },
            { "452", "齐齐哈尔",    "16" },
            { "453", "牡丹江",      "16" },
            { "454", "佳木斯",      "16" },
            { "455", "绥化",        "16" },
            { "456", "北安",        "16" },
            { "457", "大兴安岭",    "16" },
            { "458", "伊春",        "16" },
            { "459", "大庆",        "16" },
            { "464", "七台河",      "16" },
            { "467", "鸡西",        "16" },
            { "468", "鹤岗",        "16" },
            { "469", "双鸭山",      "16" },

            { "25",  "南京",        "17" },      //  江苏省
            { "510", "无锡",        "17" },
            { "511", "镇江",        "17" },
            { "512", "苏州",        "17" },
            { "513", "南通",        "17" },
            { "514", "扬州",        "17" },
            { "515", "盐城",        "17" },
            { "516", "徐州",        "17" },
            { "517", "淮阴",        "17" },
            { "518", "连云港",      "17" },
            { "519", "常州",        "17" },
            { "520", "常熟",        "17" },
            { "523", "泰州",        "17" },
            { "527", "宿迁",        "17" },

            { "570", "衢州",        "18" },      //  浙江省
            { "571", "杭州",        "18" },
            { "572", "湖州",        "18" },
            { "573", "嘉兴",        "18" },
            { "574", "宁波",        "18" },
            { "575", "绍兴",        "18" },
            { "576", "临海",        "18" },
            { "577", "温州",        "18" },
            { "578", "丽水",        "18" },
            { "579", "金华",        "18" },
            { "580", "舟山",        "18" },

            { "550", "滁州",        "19" },     //  安徽省
            { "551", "合肥",        "19" },
            { "552", "蚌埠",        "19" },
            { "553", "芜湖",        "19" },
            { "554", "淮南",        "19" },
            { "555", "马鞍山",      "19" },
            { "556", "安庆",        "19" },
            { "557", "宿州",        "19" },
            { "558", "阜阳",        "19" },
            { "559", "黄山",        "19" },
            { "561", "淮北",        "19" },
            { "562", "铜陵",        "19" },
            { "563", "宣城",        "19" },
            { "564", "六安",        "19" },
            { "565", "巢湖",        "19" },
            { "566", "贵池",        "19" },

            { "591", "福州",        "20" },     //  福建省
            { "592", "厦门",        "20" },
            { "593", "宁德",        "20" },
            { "594", "莆田",        "20" },
            { "595", "泉州",        "20" },
            { "596", "漳州",        "20" },
            { "597", "龙岩",        "20" },
            { "598", "三明",        "20" },
            { "599", "南平",        "20" },

            { "691", "景洪",        "21" },     //  云南省
            { "692", "潞西",        "21" },
            { "870", "昭通",        "21" },
            { "871", "昆明",        "21" },
            { "872", "大理",        "21" },
            { "873", "开远",        "21" },
            { "874", "曲靖",        "21" },
            { "875", "保山",        "21" },
            { "876", "文山",        "21" },
            { "877", "玉溪",        "21" },
            { "878", "楚雄",        "21" },
            { "879", "思茅",        "21" },
            { "881", "东川",        "21" },
            { "883", "临沧",        "21" },
            { "886", "六库",        "21" },
            { "887", "中甸",        "21" },
            { "888", "丽江",        "21" },

            { "29",  "西安",        "22" },     //  陕西省
            { "910", "咸阳",        "22" },
            { "911", "延安",        "22" },
            { "912", "榆林",        "22" },
            { "913", "渭南",        "22" },
            { "914", "商州",        "22" },
            { "915", "安康",        "22" },
            { "916", "汉中",        "22" },
            { "917", "宝鸡",        "22" },
            { "919", "铜川",        "22" },

            { "930", "临夏",        "23" },     //  甘肃省
            { "931", "兰州",        "23" },
            { "932", "定西",        "23" },
            { "933", "平凉",        "23" },
            { "934", "西峰",        "23" },
            { "935", "武威",        "23" },
            { "936", "张掖",        "23" },
            { "937", "酒泉",        "23" },
            { "938", "天水",        "23" },
            { "939", "陇南",        "23" },
            { "941", "甘南州",      "23" },
            { "943", "白银",        "23" },

            { "970", "海晏",        "24" },     //  青海省
            { "971", "西宁",        "24" },
            { "972", "海东",        "24" },
            { "973", "同仁",        "24" },
            { "974", "共和",        "24" },
            { "975", "玛沁",        "24" },
            { "976", "玉树",        "24" },
            { "977", "德令哈",      "24" },
            { "978", "门源",        "24" },
            { "979", "格尔木",      "24" },

            { "951", "银川",        "25" },     //  宁夏回族自治区
            { "952", "石嘴山",      "25" },
            { "953", "青铜峡",      "25" },
            { "954", "固原",        "25" },

            { "770", "防城港",      "26" },     //  广西壮族自治区
            { "771", "南宁",        "26" },
            { "772", "柳州",        "26" },
            { "773", "桂林",        "26" },
            { "774", "梧州",        "26" },
            { "775", "玉林",        "26" },
            { "776", "百色",        "26" },
            { "777", "钦州",        "26" },
            { "778", "河池",        "26" },
            { "779", "北海",        "26" },

            { "890", "儋州",        "27" },     //  海南省
            { "898", "海南",        "27" },
            { "899", "三亚",        "27" },

            { "28",  "成都",        "28" },     //  四川省
            { "810", "涪陵",        "28" },
            { "811", "重庆",        "28" },
            { "812", "攀枝花",      "28" },
            { "813", "自贡",        "28" },
            { "816", "绵阳",        "28" },
            { "817", "南充",        "28" },
            { "818", "达县",        "28" },
            { "819", "万县",        "28" },
            { "825", "遂宁",        "28" },
            { "826", "华蓥",        "28" },
            { "827", "巴中",        "28" },
            { "830", "泸州",        "28" },
            { "831", "宜宾",        "28" },
            { "832", "内江",        "28" },
            { "833", "乐山",        "28" },
            { "834", "西昌",        "28" },
            { "835", "雅安",        "28" },
            { "836", "康定",        "28" },
            { "837", "马尔康",      "28" },
            { "838", "德阳",        "28" },
            { "839", "广元",        "28" },

            { "851", "贵阳",        "29" },     //  贵州省
            { "852", "遵义",        "29" },
            { "853", "安顺",        "29" },
            { "854", "都匀",        "29" },
            { "855", "凯里",        "29" },
            { "856", "铜仁",        "29" },
            { "857", "毕节",        "29" },
            { "858", "六盘水",      "29" },
            { "859", "兴义",        "29" },

            { "891", "拉萨",        "30" },     //  西藏自治区
            { "892", "日喀则",      "30" },
            { "893", "山南",        "30" },
            { "894", "林芝",        "30" },
            { "895", "昌都",        "30" },
            { "896", "那曲",        "30" },
            { "897", "阿里",        "30" },
            { "983", "山南",        "30" },

            { "901", "塔城",        "31" },     //  新疆维吾尔自治区
            { "902", "哈密",        "31" },
            { "903", "和田",        "31" },
            { "906", "阿勒泰",      "31" },
            { "908", "阿图什",      "31" },
            { "909", "博乐",        "31" },
            { "990", "克拉玛依",    "31" },
            { "991", "乌鲁木齐",    "31" },
            { "992", "奎屯",        "31" },
            { "993", "石河子",      "31" },
            { "994", "昌吉",        "31" },
            { "995", "吐鲁番",      "31" },
            { "996", "库尔勒",      "31" },
            { "997", "阿克苏",      "31" },
            { "998", "喀什",        "31" },
            { "999", "伊宁",        "31" }
    };

    /**
     * Each row is { city code, section name }. The city code matches the first column of
     * CityInfoList, and a code may repeat over many rows, one per section. Rows are grouped by
     * city only for reading; the static block collects them into a set per code, so order and
     * repeats within a city do not survive.
     */
    final static String[][] CitySectionInfoList = {
            { "10",   "通州"},
            { "10",   "石景山"},
            { "10",   "大兴"},
            { "10",   "昌平"},
            { "10",   "门头沟"},
            { "10",   "怀柔"},
            { "10",   "密云"},
            { "10",   "房山"},
            { "10",   "平谷"},
            { "10",   "海淀"},
            { "10",   "崇文"},
            { "10",   "宣武"},
            { "10",   "朝阳"},
            { "10",   "延庆"},
            { "10",   "丰台"},
            { "10",   "顺义"},
            { "10",   "东城"},
            { "10",   "西城"},

            { "20",   "越秀"},
            { "20",   "荔湾"},
            { "20",   "萝岗"},
            { "20",   "天河"},
            { "20",   "白云"},
            { "20",   "海珠"},
            { "20",   "黄埔"},
            { "20",   "番禺"},
            { "20",   "花都"},
            { "20",   "从化"},
            { "20",   "增城"},
            { "20",   "南沙"},

            { "21",   "青浦"},
            { "21",   "崇明"},
            { "21",   "闵行"},
            { "21",   "南汇"},
            { "21",   "奉贤"},
            { "21",   "松江"},
            { "21",   "金山"},
            { "21",   "浦东"},
            { "21",   "嘉定"},
            { "21",   "长宁"},
            { "21",   "虹口"},
            { "21",   "宝山"},
            { "21",   "闸北"},
            { "21",   "普陀"},
            { "21",   "杨浦"},
            { "21",   "黄浦"},
            { "21",   "静安"},
            { "21",   "卢湾"},
            { "21",   "徐汇"},

            { "22",   "和平"},
            { "22",   "河北"},
            { "22",   "河东"},
            { "22",   "河西"},
            { "22",   "南开"},
            { "22",   "宁河"},
            { "22",   "静海"},
            { "22",   "红桥"},
            { "22",   "塘沽"},
            { "22",   "汉沽"},
            { "22",   "大港"},
            { "22",   "东丽"},
            { "22",   "西青"},
            { "22",   "津南"},
            { "22",   "北辰"},
            { "22",   "武清"},
            { "22",   "宝坻"},
            { "22",   "蓟县"},

            { "23",   "万州"},
            { "23",   "涪陵"},
            { "23",   "渝中"},
            { "23",   "大渡口"},
            { "23",   "江北"},
            { "23",   "沙坪坝"},
            { "23",   "九龙坡"},
            { "23",   "南岸"},
            { "23",   "北碚"},
            { "23",   "万盛"},
            { "23",   "双桥"},
            { "23",   "渝北"},
            { "23",   "巴南"},
            { "23",   "黔江"},
            { "23",   "长寿"},
            { "23",   "江津"},
            { "23",   "合川"},
            { "23",   "永川"},
            { "23",   "南川"},
            { "23",   "綦江"},
            { "23",   "潼南"},
            { "23",   "铜梁"},
            { "23",   "大足"},
            { "23",   "荣昌"},
            { "23",   "璧山"},
            { "23",   "梁平"},
            { "23",   "城口"},
            { "23",   "丰都"},
            { "23",   "垫江"},
            { "23",   "武隆"},
            { "23",   "忠县"},
            { "23",   "开县"},
            { "23",   "云阳"},
            { "23",   "奉节"},
            { "23",   "巫山"},
            { "23",   "巫溪"},
            { "23",   "石柱土家族自治县"},
            { "23",   "秀山土家族苗族自治县"},
            { "23",   "酉阳土家族苗族自治县"},
            { "23",   "彭水苗族土家族自治县"},

            { "24",   "康平"},
            { "24",   "辽中"},
            { "24",   "法库"},
            { "24",   "新城子"},
            { "24",   "康平"},
            { "24",   "辽中"},
            { "24",   "法库"},
            { "24",   "新民"},
            { "24",   "于洪"},
            { "24",   "新城子"},
            { "24",   "东陵"},
            { "24",   "苏家屯"},
            { "24",   "铁西"},
            { "24",   "大东"},
            { "24",   "和平"},
            { "24",   "皇姑"},
            { "24",   "沈河"},

            { "25",   "高淳"},
            { "25",   "溧水"},
            { "25",   "六合"},
            { "25",   "江宁"},
            { "25",   "雨花台"},
            { "25",   "栖霞"},
            { "25",   "浦口"},
            { "25",   "下关"},
            { "25",   "鼓楼"},
            { "25",   "建邺"},
            { "25",   "秦淮"},
            { "25",   "白下"},
            { "25",   "玄武"},

            { "27",   "新洲"},
            { "27",   "黄陂"},
            { "27",   "江夏"},
            { "27",   "蔡甸"},
            { "27",   "汉南"},
            { "27",   "东西湖"},
            { "27",   "洪山"},
            { "27",   "青山"},
            { "27",   "武昌"},
            { "27",   "汉阳"},
            { "27",   "硚口"},
            { "27",   "江汉"},
            { "27",   "江岸"},

            { "28",   "温江"},
            { "28",   "蒲江"},
            { "28",   "武侯"},
            { "28",   "金牛"},
            { "28",   "大湾"},
            { "28",   "龙泉"},
            { "28",   "双流"},
            { "28",   "大邑"},
            { "28",   "青白江"},
            { "28",   "新都"},
            { "28",   "龙泉驿"},
            { "28",   "成华"},
            { "28",   "晋原"},
            { "28",   "锦江"},
            { "28",   "鹤山"},
            { "28",   "青羊"},
            { "28",   "新津"},
            { "28",   "崇阳"},
            { "28",   "柳城"},
            { "28",   "都江堰"},
            { "28",   "东升"},
            { "28",   "临邛"},
            { "28",   "天彭"},
            { "28",   "新都"},
            { "28",   "灌口"},
            { "28",   "崇州"},
            { "28",   "郫县"},
            { "28",   "邛崃"},
            { "28",   "彭州"},
            { "28",   "赵镇"},
            { "28",   "五津"},
            { "28",   "金堂"},
            { "28",   "郫筒"},

            { "29",   "户县"},
            { "29",   "蓝田"},
            { "29",   "临潼"},
            { "29",   "阎良"},
            { "29",   "高陵"},
            { "29",   "鹿苑"},
            { "29",   "周至"},
            { "29",   "骊山"},
            { "29",   "韦曲"},
            { "29",   "长安"},
            { "29",   "蓝关"},
            { "29",   "甘亭"},
            { "29",   "二曲"},
            { "29",   "未央"},
            { "29",   "灞桥"},
            { "29",   "雁塔"},
            { "29",   "碑林"},
            { "29",   "新城"},
            { "29",   "莲湖"},

            { "311",  "长安"},
            { "311",  "正定"},
            { "311",  "微水"},
            { "311",  "桥东"},
            { "311",  "无极"},
            { "311",  "辛集"},
            { "311",  "矿山"},
            { "311",  "栾城"},
            { "311",  "龙州"},
            { "311",  "灵寿"},
            { "311",  "平山"},
            { "311",  "高邑"},
            { "311",  "深泽"},
            { "311",  "赵州"},
            { "311",  "赞皇"},
            { "311",  "灵寿"},
            { "311",  "栾城"},
            { "311",  "正定"},
            { "311",  "赞皇"},
            { "311",  "赵县"},
            { "311",  "高邑"},
            { "311",  "深泽"},
            { "311",  "行唐"},
            { "311",  "无极"},
            { "311",  "廉州"},
            { "311",  "元氏"},
            { "311",  "槐阳"},
            { "311",  "井陉"},
            { "311",  "长寿"},
            { "311",  "营里"},
            { "311",  "晋州"},
            { "311",  "获鹿"},
            { "311",  "桥西"},
            { "311",  "新华"},
            { "311",  "裕华"},
            { "311",  "井陉矿"},
            { "311",  "新乐"},
            { "311",  "藁城"},
            { "311",  "平山"},
            { "311",  "辛集"},
            { "311",  "鹿泉"},

            { "371",  "登封"},
            { "371",  "新郑"},
            { "371",  "惠济"},
            { "371",  "荥阳"},
            { "371",  "巩义"},
            { "371",  "新密"},
            { "371",  "中原"},
            { "371",  "二七"},
            { "371",  "中牟"},
            { "371",  "金水"},
            { "371",  "上街"},
            { "371",  "管城"},

            { "411",  "西岗"},
            { "411",  "中山"},
            { "411",  "沙河口"},
            { "411",  "甘井子"},
            { "411",  "旅顺口"},
            { "411",  "金州"},
            { "411",  "瓦房店"},
            { "411",  "普兰店"},
            { "411",  "庄河"},
            { "411",  "长海"},
            { "411",  "城关"},
            { "411",  "大长山岛"},

            { "431",  "朝阳"},
            { "431",  "宽城"},
            { "431",  "二道"},
            { "431",  "南关"},
            { "431",  "绿园"},
            { "431",  "双阳"},
            { "431",  "九台"},
            { "431",  "榆树"},
            { "431",  "德惠"},
            { "431",  "农安"},
            { "431",  "农安"},

            { "451",  "木兰"},
            { "451",  "宾县"},
            { "451",  "阿城"},
            { "451",  "双城"},
            { "451",  "呼兰"},
            { "451",  "依兰"},
            { "451",  "巴彦"},
            { "451",  "松北"},
            { "451",  "延寿"},
            { "451",  "尚志"},
            { "451",  "南岗"},
            { "451",  "道里"},
            { "451",  "香坊"},
            { "451",  "动力"},
            { "451",  "道外"},
            { "451",  "方正"},
            { "451",  "通河"},
            { "451",  "平房"},
            { "451",  "五常"},

            { "512",  "昆山"},
            { "512",  "太仓"},
            { "512",  "常熟"},
            { "512",  "金阊"},
            { "512",  "张家港"},
            { "512",  "吴江"},
            { "512",  "相城"},
            { "512",  "吴中"},
            { "512",  "虎丘"},
            { "512",  "平江"},
            { "512",  "沧浪"},

            { "531",  "商河"},
            { "531",  "济阳"},
            { "531",  "平阴"},
            { "531",  "章丘"},
            { "531",  "长清"},
            { "531",  "历城"},
            { "531",  "天桥"},
            { "531",  "槐荫"},
            { "531",  "市中"},
            { "531",  "历下"},

            { "532",  "胶南"},
            { "532",  "平度"},
            { "532",  "崂山"},
            { "532",  "胶州"},
            { "532",  "城阳"},
            { "532",  "即墨"},
            { "532",  "青岛经济技术开发区"},
            { "532",  "李沧"},
            { "532",  "莱西"},
            { "532",  "市北"},
            { "532",  "市南"},
            { "532",  "四方"},

            { "535",  "栖霞"},
            { "535",  "招远"},
            { "535",  "龙口"},
            { "535",  "莱州"},
            { "535",  "莱阳"},
            { "535",  "蓬莱"},
            { "535",  "长岛"},
            { "535",  "莱山"},
            { "535",  "海阳"},
            { "535",  "福山"},
            { "535",  "芝罘"},
            { "535",  "牟平"},

            { "536",  "潍城"},
            { "536",  "寒亭"},
            { "536",  "坊子"},
            { "536",  "奎文"},
            { "536",  "青州"},
            { "536",  "诸城"},
            { "536",  "寿光"},
            { "536",  "安丘"},
            { "536",  "高密"},
            { "536",  "昌邑"},
            { "536",  "临朐"},
            { "536",  "昌乐"},

            { "551",  "庐阳"},
            { "551",  "瑶海"},
            { "551",  "蜀山"},
            { "551",  "包河"},
            { "551",  "长丰"},
            { "551",  "肥东"},
            { "551",  "肥西"},

            { "553",  "镜湖"},
            { "553",  "马塘"},
            { "553",  "新芜"},
            { "553",  "鸠江"},
            { "553",  "芜湖"},
            { "553",  "繁昌"},
            { "553",  "南陵"},

            { "571",  "临安"},
            { "571",  "建德"},
            { "571",  "淳安"},
            { "571",  "上城"},
            { "571",  "拱墅"},
            { "571",  "富阳"},
            { "571",  "桐庐"},
            { "571",  "西湖"},
            { "571",  "余杭"},
            { "571",  "滨江"},
            { "571",  "萧山"},
            { "571",  "江干"},
            { "571",  "下城"},

            { "574",  "镇海"},
            { "574",  "鄞州"},
            { "574",  "北仑"},
            { "574",  "慈溪"},
            { "574",  "余姚"},
            { "574",  "奉化"},
            { "574",  "宁海"},
            { "574",  "象山"},
            { "574",  "海曙"},
            { "574",  "江东"},
            { "574",  "江北"},

            { "577",  "瓯海"},
            { "577",  "瑞安"},
            { "577",  "永嘉"},
            { "577",  "鹿城"},
            { "577",  "乐清"},
            { "577",  "洞头"},
            { "577",  "文成"},
            { "577",  "龙湾"},
            { "577",  "平阳"},
            { "577",  "泰顺"},
            { "577",  "苍南"},

            { "591",  "平潭"},
            { "591",  "永泰"},
            { "591",  "闽清"},
            { "591",  "罗源"},
            { "591",  "连江"},
            { "591",  "闽侯"},
            { "591",  "长乐"},
            { "591",  "福清"},
            { "591",  "晋安"},
            { "591",  "马尾"},
            { "591",  "仓山"},
            { "591",  "台江"},
            { "591",  "鼓楼"},

            { "592",  "翔安"},
            { "592",  "同安"},
            { "592",  "集美"},
            { "592",  "湖里"},
            { "592",  "海沧"},
            { "592",  "思明"},

            { "731",  "宁乡"},
            { "731",  "望城"},
            { "731",  "长沙"},
            { "731",  "浏阳"},
            { "731",  "雨花"},
            { "731",  "开福"},
            { "731",  "岳麓"},
            { "731",  "天心"},
            { "731",  "芙蓉"},

            { "752",  "惠阳"},
            { "752",  "龙门"},
            { "752",  "惠城"},
            { "752",  "惠东"},
            { "752",  "博罗"},

            { "755",  "罗湖"},
            { "755",  "盐田"},
            { "755",  "龙岗"},
            { "755",  "南山"},
            { "755",  "宝安"},
            { "755",  "福田"},

            { "791",  "湾里"},
            { "791",  "青云谱"},
            { "791",  "西湖"},
            { "791",  "东湖"},
            { "791",  "进贤"},
            { "791",  "安义"},
            { "791",  "新建"},
            { "791",  "南昌"},
            { "791",  "青山湖"},

            { "871",  "五华"},
            { "871",  "盘龙"},
            { "871",  "官渡"},
            { "871",  "西山"},
            { "871",  "东川"},
            { "871",  "安宁"},
            { "871",  "呈贡"},
            { "871",  "晋宁"},
            { "871",  "富民"},
            { "871",  "宜良"},
            { "871",  "嵩明"},
            { "871",  "石林"},
            { "871",  "禄劝"},
            { "871",  "寻甸"}
    };


    /**
     * Maps an Integer city code to a two-element Object[] holding the city name (String) at index
     * 0 and the province code (Integer) at index 1. getCityName and getCityProvince both read this
     * one entry.
     */
    static Map cityInfoMap = new HashMap();
    /**
     * Maps a city name to its Integer city code. When a name appears on several rows, only the
     * last row's code remains, because each put replaces the earlier one.
     */
    static Map cityNameMap = new HashMap();
    /**
     * Maps an Integer province code to a Set of Integer city codes. Every code in these sets is
     * also a key of cityInfoMap, because both maps are filled in the same loop iteration.
     */
    static Map provinceCitys = new HashMap();
    /**
     * Maps an Integer city code to a Set of section-name Strings. The keys come only from
     * CitySectionInfoList and are not checked against cityInfoMap.
     */
    static Map citySections = new HashMap();

    static {
        // provinceCode and citySet are reused on every pass of the first loop, and each pass
        // overwrites them before use.
        Integer provinceCode;
        Set citySet;

        // First pass over the city table fills cityInfoMap, cityNameMap and provinceCitys
        // together, one row at a time.
        for(int i = 0; i < CityInfoList.length; i++) {
            // Integer keys are compared by value in HashMap, so later lookups that build a fresh
            // new Integer(cityCode) still find this entry. A row whose code is not a decimal
            // integer would throw NumberFormatException here and fail class initialization with
            // ExceptionInInitializerError.
            Integer cityCode = new Integer(CityInfoList[i][0]);
            provinceCode = new Integer(CityInfoList[i][2]);

            // The name and the province are stored together, so a single get answers either
            // question for a city code.
            cityInfoMap.put(cityCode,
                    new Object[] { CityInfoList[i][1], provinceCode});
            // Repeated names overwrite. "珲春" is put first with 438 and then with 440, so
            // getCityCode("珲春") returns 440, while 438 stays reachable through cityInfoMap and
            // provinceCitys.
            cityNameMap.put(CityInfoList[i][1], cityCode);

            // Get-or-create: the first city of a province creates its set and registers it in the
            // map, and later cities of that province add to the same set object.
            if(provinceCitys.containsKey(provinceCode)) {
                citySet = (Set) provinceCitys.get(provinceCode);
            } else {
                citySet = new HashSet();
                provinceCitys.put(provinceCode, citySet);
            }
            // The set stores each city code once per province, even if a row were listed twice.
            citySet.add(cityCode);
        }

        // Second pass, independent of the first, groups section names by city code using the same
        // get-or-create pattern.
        for(int i = 0; i < CitySectionInfoList.length; i++) {
            Integer cityCode = new Integer(CitySectionInfoList[i][0]);
            Set sectionSet;

            if(citySections.containsKey(cityCode)) {
                sectionSet = (Set) citySections.get(cityCode);
            } else {
                sectionSet = new HashSet();
                citySections.put(cityCode, sectionSet);
            }
            // HashSet drops repeated names within one city. Code 24 has 17 rows, but "康平", "辽中",
            // "法库" and "新城子" each appear twice, so getCitySections(24) returns 13 names.
            sectionSet.add(CitySectionInfoList[i][1]);
        }
    }

    /**
     * Builds the codes from the array length instead of storing them: with 31 provinces, the
     * result is {1, 2, ..., 31}, matching what getProvinceName accepts.
     */
    public static int[] getProvinceCodes() {
        int[] codes = new int[ProvinceList.length];
        for(int i = 0; i < codes.length; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /**
     * Returns the province array itself, in code order, so element i is the name for code i + 1.
     */
    public static String[] getProvinceNames() {
        return ProvinceList;
    }

    /**
     * Valid codes are 1..ProvinceList.length. Code 1 gives "广东" and 31 gives "新疆". Code 0, any
     * negative code or 32 returns null instead of throwing ArrayIndexOutOfBoundsException.
     */
    public static String getProvinceName(int code) {
        if (code <= 0 || code > ProvinceList.length) {
            return null;
        }

        return ProvinceList[code - 1];
    }

    /**
     * Linear scan with exact String.equals, so "广东" returns 1 but "广东省" or a name with extra
     * spaces returns 0. Zero means not found, which is safe to use because real codes start at 1;
     * null and the empty string also return 0 without scanning.
     */
    public static int getProvinceCode(String province) {
        if (province == null || province.length() == 0) {
            return 0;
        }

        for (int i = 0; i < ProvinceList.length; i++) {
            if (ProvinceList[i].equals(province)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns index 0 of the stored pair. For example, 755 gives "深圳", and a code absent from
     * CityInfoList gives null.
     */
    public static String getCityName(int cityCode) {
        Object[] provinceAndCity =
                (Object[])cityInfoMap.get(new Integer(cityCode));
        if(provinceAndCity != null) {
            return (String)provinceAndCity[0];
        }

        return null;
    }

    /**
     * HashMap accepts a null key in get, so a null name simply returns 0, as does an unknown name.
     * With a repeated name, only the last listed code is returned ("重庆" gives 811, not 23).
     */
    public static int getCityCode(String cityName) {
        Integer i = (Integer)cityNameMap.get(cityName);
        if (i != null) {
            return i.intValue();
        }

        return 0;
    }

    /**
     * Returns the 1-based province code from index 1 of the stored pair. For example, 755 gives 1
     * ("广东") and 811 gives 28 ("四川"), while an unknown city gives 0.
     */
    public static int getCityProvince(int cityCode) {
        Object[] provinceAndCity =
                (Object[])cityInfoMap.get(new Integer(cityCode));
        if(provinceAndCity != null) {
            return ((Integer) provinceAndCity[1]).intValue();
        }

        return 0;
    }

    /**
     * An unknown province code returns null, not an empty array. Province 2 returns the single
     * code {10}. The order of codes in the result follows the HashSet and is unspecified.
     */
    public static int[] getProvinceCityCodes(int province) {
        Set citySet = (Set)provinceCitys.get(new Integer(province));
        if(citySet != null) {
            return Type.toIntArray(citySet.toArray(), 0);
        }

        return null;
    }

    /**
     * An unknown province returns null, matching getProvinceCityCodes.
     */
    public static String[] getProvinceCityNames(int province) {
        Set citySet = (Set)provinceCitys.get(new Integer(province));
        if(citySet == null) {
            return null;
        }

        String[] cityNames = new String[citySet.size()];
        Iterator it = citySet.iterator();
        int n = 0;
        while(it.hasNext()) {
            // The get cannot return null here, because every code in a province set was also put
            // into cityInfoMap in the same static-loop iteration.
            Object[] cityObjs = (Object[])cityInfoMap.get(it.next());
            // Names are not de-duplicated: province 10 contains both 438 and 440, so "珲春" appears
            // twice in its result, in HashSet order.
            cityNames[n++] = (String)cityObjs[0];
        }

        return cityNames;
    }

    /**
     * Built from cityInfoMap, so every code appears once, including codes that share a name.
     */
    public static int[] getAllCityCodes() {
        // Order follows HashMap key iteration and is unspecified; callers needing sorted codes
        // must sort the result.
        Object[] objs = cityInfoMap.keySet().toArray();
        return Type.toIntArray(objs, 0);
    }

    /**
     * Built from cityNameMap's keys, so each name appears once even when several codes share it.
     * The result can therefore be shorter than getAllCityCodes().
     */
    public static String[] getAllCityNames() {
        String[] names = new String[cityNameMap.size()];
        // The array is presized to the map size, so toArray fills it in place and the same array
        // is returned.
        cityNameMap.keySet().toArray(names);
        return names;
    }

    /**
     * Only cities that have rows in CitySectionInfoList have sections. For example, 10 returns 18
     * names and 755 returns 6, while a city such as 660 returns null rather than an empty array.
     */
    public static String[] getCitySections(int cityCode) {
        Set sectionSet = (Set)citySections.get(new Integer(cityCode));
        if(sectionSet == null) {
            return null;
        }

        String[] names = new String[sectionSet.size()];
        sectionSet.toArray(names);

        return names;
    }

    /**
     * Merges every city's section set into one new set, so a name used by several cities appears
     * once. For example, "和平" appears under 22 and 24, and "朝阳" under 10 and 431. The result
     * therefore cannot tell which city a section belongs to, and its order is unspecified.
     */
    public static String[] getAllSections() {
        Set allSectionSet = new HashSet();

        Collection sectionSets = citySections.values();
        Iterator it = sectionSets.iterator();
        while(it.hasNext()) {
            // addAll copies the names into the new set, leaving the per-city sets in citySections
            // untouched.
            allSectionSet.addAll((Set) it.next());
        }

        String[] allSections = new String[allSectionSet.size()];
        allSectionSet.toArray(allSections);

        return allSections;
    }
}
