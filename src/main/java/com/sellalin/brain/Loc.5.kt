package com.sellalin.brain

import java.util.HashMap
import java.util.Locale

object Loc {

    /**
     * Keys are the Italian source strings and must match the text passed to f character for
     * character, including emoji and the single "…" character. The map is built once, on first
     * access, and Kotlin's default lazy is synchronized, so the initializer runs only once even if
     * several threads ask for it at the same time.
     */
    val FISSO: Map<String, Map<String, String>> by lazy {
        val m = HashMap<String, Map<String, String>>()
        p5(m)
        m
    }

    /**
     * Each entry maps a language code to its translation. There is no "it" entry because f returns
     * the key itself for Italian.
     */
    private fun p5(m: HashMap<String, Map<String, String>>) {
// === FISSO: stringhe del codice (IT -> lingua) ===
        m["serve il Wi-Fi (oppure consenti i dati mobili)"] = mapOf("en" to "Wi-Fi required (or allow mobile data)", "es" to "se necesita Wi-Fi (o permite los datos móviles)", "fr" to "Wi-Fi nécessaire (ou autorisez les données mobiles)", "de" to "WLAN erforderlich (oder mobile Daten erlauben)", "zh" to "需要 Wi-Fi（或允许使用移动数据）", "ja" to "Wi-Fiが必要です（またはモバイルデータを許可してください）", "ru" to "нужен Wi-Fi (или разреши мобильные данные)", "no" to "krever Wi-Fi (eller tillat mobildata)", "hi" to "Wi-Fi चाहिए (या मोबाइल डेटा की अनुमति दें)", "pt" to "é preciso Wi-Fi (ou permite os dados móveis)", "ar" to "يلزم Wi-Fi (أو اسمح باستخدام بيانات الجوال)", "ko" to "Wi-Fi가 필요합니다(또는 모바일 데이터를 허용하세요)", "nl" to "wifi nodig (of sta mobiele data toe)", "tr" to "Wi-Fi gerekli (ya da mobil veriye izin ver)", "pl" to "potrzebne jest Wi-Fi (albo zezwól na dane mobilne)", "sv" to "Wi-Fi krävs (eller tillåt mobildata)", "uk" to "потрібен Wi-Fi (або дозволь мобільні дані)", "el" to "απαιτείται Wi-Fi (ή επίτρεψε τα δεδομένα κινητής)", "vi" to "cần Wi-Fi (hoặc cho phép dữ liệu di động)", "zh-TW" to "需要 Wi-Fi（或允許使用行動數據）", "pt-BR" to "precisa de Wi-Fi (ou permita os dados móveis)", "bn" to "Wi-Fi প্রয়োজন (অথবা মোবাইল ডেটার অনুমতি দিন)", "ur" to "Wi-Fi درکار ہے (یا موبائل ڈیٹا کی اجازت دیں)", "id" to "perlu Wi-Fi (atau izinkan data seluler)", "fa" to "به Wi-Fi نیاز است (یا داده تلفن همراه را مجاز کنید)", "th" to "ต้องใช้ Wi-Fi (หรืออนุญาตให้ใช้ข้อมูลมือถือ)", "fil" to "kailangan ng Wi-Fi (o payagan ang mobile data)", "sw" to "inahitaji Wi-Fi (au ruhusu data ya simu)", "ta" to "Wi-Fi தேவை (அல்லது மொபைல் தரவை அனுமதியுங்கள்)", "te" to "Wi-Fi అవసరం (లేదా మొబైల్ డేటాను అనుమతించండి)", "mr" to "Wi-Fi आवश्यक (किंवा मोबाइल डेटाला परवानगी द्या)", "cs" to "je potřeba Wi-Fi (nebo povol mobilní data)", "ro" to "e nevoie de Wi-Fi (sau permite datele mobile)", "hu" to "Wi-Fi szükséges (vagy engedélyezd a mobiladatot)", "da" to "kræver Wi-Fi (eller tillad mobildata)", "fi" to "tarvitaan Wi-Fi (tai salli mobiilidata)", "sk" to "vyžaduje Wi-Fi (alebo povoľ mobilné dáta)", "bg" to "нужен е Wi-Fi (или разреши мобилните данни)", "hr" to "potreban je Wi-Fi (ili dopusti mobilne podatke)", "sl" to "potreben je Wi-Fi (ali dovoli mobilne podatke)", "lt" to "reikia Wi-Fi (arba leiskite mobiliuosius duomenis)", "lv" to "nepieciešams Wi-Fi (vai atļaujiet mobilos datus)", "et" to "vaja on Wi-Fi-t (või luba mobiilne andmeside)", "ga" to "teastaíonn Wi-Fi (nó ceadaigh sonraí móibíleacha)", "mt" to "jeħtieġ il-Wi-Fi (jew ippermetti d-data mobbli)")
        m["verifica non riuscita (errore di lettura, non di rete)"] = mapOf("en" to "check failed (read error, not a network error)", "es" to "verificación fallida (error de lectura, no de red)", "fr" to "échec de la vérification (erreur de lecture, pas de réseau)", "de" to "Prüfung fehlgeschlagen (Lesefehler, kein Netzfehler)", "zh" to "验证失败（读取错误，不是网络问题）", "ja" to "検証に失敗しました（読み取りエラーで、ネットワークの問題ではありません）", "ru" to "проверка не удалась (ошибка чтения, а не сети)", "no" to "verifiseringen mislyktes (lesefeil, ikke nettverksfeil)", "hi" to "सत्यापन विफल (पढ़ने की त्रुटि, नेटवर्क की नहीं)", "pt" to "verificação falhada (erro de leitura, não de rede)", "ar" to "فشل التحقق (خطأ في القراءة، وليس في الشبكة)", "ko" to "검증 실패(네트워크가 아닌 읽기 오류)", "nl" to "controle mislukt (leesfout, geen netwerkfout)", "tr" to "doğrulama başarısız (okuma hatası, ağ hatası değil)", "pl" to "weryfikacja nieudana (błąd odczytu, nie sieci)", "sv" to "verifieringen misslyckades (läsfel, inte nätverksfel)", "uk" to "перевірка не вдалася (помилка читання, не мережі)", "el" to "η επαλήθευση απέτυχε (σφάλμα ανάγνωσης, όχι δικτύου)", "vi" to "xác minh không thành công (lỗi đọc, không phải lỗi mạng)", "zh-TW" to "驗證失敗（讀取錯誤，不是網路錯誤）", "pt-BR" to "verificação não concluída (erro de leitura, não de rede)", "bn" to "যাচাই ব্যর্থ (রিড ত্রুটি, নেটওয়ার্কের নয়)", "ur" to "تصدیق ناکام (پڑھنے کی خرابی، نیٹ ورک کی نہیں)", "id" to "verifikasi gagal (kesalahan baca, bukan jaringan)", "fa" to "راستی\u200cآزمایی ناموفق بود (خطای خواندن، نه شبکه)", "th" to "ตรวจสอบไม่สำเร็จ (ข้อผิดพลาดในการอ่าน ไม่ใช่เครือข่าย)", "fil" to "hindi nagtagumpay ang beripikasyon (error sa pagbasa, hindi sa network)", "sw" to "uthibitisho haukufaulu (hitilafu ya kusoma, si ya mtandao)", "ta" to "சரிபார்ப்பு தோல்வியடைந்தது (வாசிப்புப் பிழை, நெட்வொர்க் பிழை அல்ல)", "te" to "ధృవీకరణ విఫలమైంది (రీడింగ్ లోపం, నెట్\u200cవర్క్ లోపం కాదు)", "mr" to "पडताळणी अयशस्वी (वाचन त्रुटी, नेटवर्क त्रुटी नाही)", "cs" to "ověření se nezdařilo (chyba čtení, ne sítě)", "ro" to "verificare nereușită (eroare de citire, nu de rețea)", "hu" to "sikertelen ellenőrzés (olvasási hiba, nem hálózati)", "da" to "verifikation mislykkedes (læsefejl, ikke netværksfejl)", "fi" to "tarkistus epäonnistui (lukuvirhe, ei verkkovirhe)", "sk" to "overenie zlyhalo (chyba čítania, nie siete)", "bg" to "проверката не бе успешна (грешка при четене, не на мрежата)", "hr" to "provjera nije uspjela (pogreška čitanja, ne mreže)", "sl" to "preverjanje ni uspelo (napaka pri branju, ne omrežja)", "lt" to "patikra nepavyko (skaitymo klaida, ne tinklo)", "lv" to "pārbaude neizdevās (nolasīšanas kļūda, nevis tīkla)", "et" to "kontrollimine ebaõnnestus (lugemisviga, mitte võrguviga)", "ga" to "theip ar an bhfíorú (earráid léite, ní earráid líonra)", "mt" to "il-verifika ma rnexxietx (żball tal-qari, mhux tan-netwerk)")
        m["⏹ Fermato"] = mapOf("en" to "⏹ Stopped", "es" to "⏹ Detenido", "fr" to "⏹ Arrêté", "de" to "⏹ Gestoppt", "zh" to "⏹ 已停止", "ja" to "⏹ 停止しました", "ru" to "⏹ Остановлено", "no" to "⏹ Stoppet", "hi" to "⏹ रोका गया", "pt" to "⏹ Parado", "ar" to "⏹ تم الإيقاف", "ko" to "⏹ 중지됨", "nl" to "⏹ Gestopt", "tr" to "⏹ Durduruldu", "pl" to "⏹ Zatrzymano", "sv" to "⏹ Stoppad", "uk" to "⏹ Зупинено", "el" to "⏹ Σταμάτησε", "vi" to "⏹ Đã dừng", "zh-TW" to "⏹ 已停止", "pt-BR" to "⏹ Parado", "bn" to "⏹ থামানো হয়েছে", "ur" to "⏹ روک دیا گیا", "id" to "⏹ Dihentikan", "fa" to "⏹ متوقف شد", "th" to "⏹ หยุดแล้ว", "fil" to "⏹ Inihinto", "sw" to "⏹ Imesimamishwa", "ta" to "⏹ நிறுத்தப்பட்டது", "te" to "⏹ ఆపబడింది", "mr" to "⏹ थांबवले", "cs" to "⏹ Zastaveno", "ro" to "⏹ Oprit", "hu" to "⏹ Leállítva", "da" to "⏹ Stoppet", "fi" to "⏹ Pysäytetty", "sk" to "⏹ Zastavené", "bg" to "⏹ Спряно", "hr" to "⏹ Zaustavljeno", "sl" to "⏹ Ustavljeno", "lt" to "⏹ Sustabdyta", "lv" to "⏹ Apturēts", "et" to "⏹ Peatatud", "ga" to "⏹ Stoptha", "mt" to "⏹ Imwaqqaf")
        m["🌐 Brain sta lavorando…"] = mapOf("en" to "🌐 Brain is working…", "es" to "🌐 Brain está trabajando…", "fr" to "🌐 Le Brain travaille…", "de" to "🌐 Brain arbeitet…", "zh" to "🌐 Brain 正在工作…", "ja" to "🌐 Brainが作業中…", "ru" to "🌐 Brain работает…", "no" to "🌐 Brain jobber …", "hi" to "🌐 Brain काम कर रहा है…", "pt" to "🌐 O Brain está a trabalhar…", "ar" to "🌐 Brain يعمل…", "ko" to "🌐 Brain 작업 중…", "nl" to "🌐 Brain is bezig…", "tr" to "🌐 Brain çalışıyor…", "pl" to "🌐 Brain pracuje…", "sv" to "🌐 Brain arbetar …", "uk" to "🌐 Brain працює…", "el" to "🌐 Το Brain εργάζεται…", "vi" to "🌐 Brain đang làm việc…", "zh-TW" to "🌐 Brain 正在處理……", "pt-BR" to "🌐 Brain está trabalhando…", "bn" to "🌐 Brain কাজ করছে…", "ur" to "🌐 Brain کام کر رہا ہے…", "id" to "🌐 Brain sedang bekerja…", "fa" to "🌐 Brain در حال کار است…", "th" to "🌐 Brain กำลังทำงาน…", "fil" to "🌐 Nagtatrabaho si Brain…", "sw" to "🌐 Brain inafanya kazi…", "ta" to "🌐 Brain வேலை செய்கிறது…", "te" to "🌐 Brain పని చేస్తోంది…", "mr" to "🌐 Brain काम करत आहे…", "cs" to "🌐 Brain pracuje…", "ro" to "🌐 Brain lucrează…", "hu" to "🌐 A Brain dolgozik…", "da" to "🌐 Brain arbejder…", "fi" to "🌐 Brain työskentelee…", "sk" to "🌐 Brain pracuje…", "bg" to "🌐 Brain работи…", "hr" to "🌐 Brain radi…", "sl" to "🌐 Brain dela…", "lt" to "🌐 Brain dirba…", "lv" to "🌐 Brain strādā…", "et" to "🌐 Brain töötab…", "ga" to "🌐 Tá an Brain ag obair…", "mt" to "🌐 Il-Brain qed jaħdem…")
        m["🌐 Brain sul web"] = mapOf("en" to "🌐 Brain on the web", "es" to "🌐 Brain en la web", "fr" to "🌐 Brain sur le web", "de" to "🌐 Brain im Web", "zh" to "🌐 Brain 在网页上", "ja" to "🌐 Web上のBrain", "ru" to "🌐 Brain в интернете", "no" to "🌐 Brain på nettet", "hi" to "🌐 वेब पर Brain", "pt" to "🌐 Brain na web", "ar" to "🌐 Brain على الويب", "ko" to "🌐 웹의 Brain", "nl" to "🌐 Brain op het web", "tr" to "🌐 Brain web'de", "pl" to "🌐 Brain w sieci", "sv" to "🌐 Brain på webben", "uk" to "🌐 Brain в інтернеті", "el" to "🌐 Το Brain στον ιστό", "vi" to "🌐 Brain trên web", "zh-TW" to "🌐 Brain 上網中", "pt-BR" to "🌐 Brain na web", "bn" to "🌐 ওয়েবে Brain", "ur" to "🌐 ویب پر Brain", "id" to "🌐 Brain di web", "fa" to "🌐 Brain در وب", "th" to "🌐 Brain บนเว็บ", "fil" to "🌐 Brain sa web", "sw" to "🌐 Brain kwenye wavuti", "ta" to "🌐 இணையத்தில் Brain", "te" to "🌐 వెబ్\u200cలో Brain", "mr" to "🌐 Brain वेबवर", "cs" to "🌐 Brain na webu", "ro" to "🌐 Brain pe web", "hu" to "🌐 Brain a weben", "da" to "🌐 Brain på nettet", "fi" to "🌐 Brain verkossa", "sk" to "🌐 Brain na webe", "bg" to "🌐 Brain в мрежата", "hr" to "🌐 Brain na webu", "sl" to "🌐 Brain na spletu", "lt" to "🌐 Brain žiniatinklyje", "lv" to "🌐 Brain tīmeklī", "et" to "🌐 Brain veebis", "ga" to "🌐 Brain ar an ngréasán", "mt" to "🌐 Brain fuq il-web")
    }

    fun lang(): String {
        val loc = Locale.getDefault()
        // Builds a tag such as "pt-BR" from language "pt" and country "BR". With no country the
        // tag is just the language, for example "de".
        val full = loc.language + (if (loc.country.isNotEmpty()) "-" + (loc.country) else "")
        return when {
            // The region tag is tried before the bare language, so zh-TW and pt-BR get their own
            // texts instead of the zh or pt ones. Any language not in LANGS falls back to Italian.
            full in LANGS -> full
            (loc.language) in LANGS -> loc.language
            else -> "it"
        }
    }

    /** Italiano se la lingua non è coperta. */
    fun f(k: String, vararg a: Any?): String {
        // The locale is read on every call, so a change of the default locale applies to the next
        // string without rebuilding FISSO.
        val L = lang()
        // Fallback order: the Italian key itself when the language is "it", otherwise the entry
        // for that language, then English, then the key unchanged. A key with no entry in FISSO
        // always comes back as the Italian text, whatever the language.
        var t = if (L == "it") k else (FISSO[k]?.get(L) ?: FISSO[k]?.get("en") ?: (k))
        // Placeholders are filled in after translation, so every translation has to keep the same
        // {0}, {1} markers as its key. Argument i replaces every "{i}", and a null argument
        // becomes an empty string. For example, "a {0} b {0}" with argument 7 gives "a 7 b 7".
        a.forEachIndexed { i, v -> t = t.replace("{" + (i) + "}", (v?.toString() ?: "")) }
        return t
    }
}
