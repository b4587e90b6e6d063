/*
 * Holds the provider's shared constants and small static helpers: algorithm names with their
 * dotted object identifiers, curve identifiers for key sizes from 163 to 431, numeric error codes,
 * and two tables of fixed curve points keyed by key size. GetMsgError turns an error code into a
 * prefix built by buildErrorCode plus a text in Russian, Ukrainian or English, chosen from the
 * language that AvtorJcaProv.initF reports. getAlgorithmOid and getAlgorithmName throw
 * NoSuchAlgorithmException carrying that text when the input is unknown. pinErrorCode packs a PIN
 * try counter into the 32..47 code range, which GetMsgError turns back into a remaining-attempts
 * message. Every field and method is static, so there is no per-instance state.
 */
package ua.minevan;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.EcPoint;

public class Consts {
    /**
     * Same text as the class name AvtorJcaProv, whose initF field GetMsgError reads for the
     * language.
     */
    static final String providerName = "AvtorJcaProv";
    static final String unnamedKeyAlias = "?UnnamedKey";

    static final String algorithmDstu4145 = "DSTU4145";
    static final String algorithmDstu4145Hw = "DSTU4145_HW";
    static final String algorithmGost28147 = "GOST28147";
    
    /**
     * The three GOST28147 mode identifiers differ only in their last arc: 1 for ECB with padding,
     * 2 for CNT and 3 for CFB. getAlgorithmOid and getAlgorithmName repeat these dotted strings as
     * literals instead of reading these fields, so a change here has to be made there as well.
     */
    static final String oidGost28147EcbPadding = "1.2.804.2.1.1.1.1.1.1.1";
    static final String oidGost28147Cnt = "1.2.804.2.1.1.1.1.1.1.2";
    static final String oidGost28147Cfb = "1.2.804.2.1.1.1.1.1.1.3";
    /**
     * Matched case-insensitively by getAlgorithmOid and returned as-is by getAlgorithmName, so
     * callers get these upper-case spellings back.
     */
    static final String keyAgreementAvtorDh = "AVTORDH";
    static final String keyAgreementEcdhStd = "ECDHSTD";
    static final String keyAgreementEcdhCft = "ECDHCFT";
    static final String algorithmDstu4145A = "DSTU4145A";
    static final String algorithmGost34311 = "GOST34311";
    // 191 is the default value
    static int defaultCurveSize = 191;
    /**
     * Raw byte form kept beside the dotted strings below. stdOidCurve starts with the same eleven
     * bytes as stdOid and adds two more.
     */
    public static byte[] stdOid = new byte[]{
        0x2a, (byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x03, 0x01, 0x01
    };
    public static byte[] stdOidCurve = new byte[]{
        0x2a, (byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x03, 0x01, 0x01, 0x02, 0x04
    };
    /**
     * The curve identifiers share one prefix and end in arcs 0 to 9, assigned in ascending order
     * of key size: 163 is .0, 191 is .4 and 431 is .9.
     */
    public static String strStdOidCurve191 = "1.2.804.2.1.1.1.1.3.1.1.2.4";
    public static String strStdOidCurve163 = "1.2.804.2.1.1.1.1.3.1.1.2.0";
    public static String strStdOidCurve167 = "1.2.804.2.1.1.1.1.3.1.1.2.1";
    public static String strStdOidCurve173 = "1.2.804.2.1.1.1.1.3.1.1.2.2";
    public static String strStdOidCurve179 = "1.2.804.2.1.1.1.1.3.1.1.2.3";
    public static String strStdOidCurve233 = "1.2.804.2.1.1.1.1.3.1.1.2.5";
    public static String strStdOidCurve257 = "1.2.804.2.1.1.1.1.3.1.1.2.6";
    public static String strStdOidCurve307 = "1.2.804.2.1.1.1.1.3.1.1.2.7";
    public static String strStdOidCurve367 = "1.2.804.2.1.1.1.1.3.1.1.2.8";
    public static String strStdOidCurve431 = "1.2.804.2.1.1.1.1.3.1.1.2.9";
    /**
     * Same string that getAlgorithmOid returns for AVTORDH. strStdOidPrivKey differs from it only
     * in the last arc.
     */
    public static String strStdOid = "1.2.804.2.1.1.1.1.3.1.1";
    public static String strStdOidPrivKey = "1.2.804.2.1.1.1.1.3.1.2";
    // placeholder key material (64 bytes)
    static byte[] defaultKeyBytesA = new byte[64];
    // placeholder key material (64 bytes)
    static byte[] defaultKeyBytesB = new byte[64];
    /**
     * Codes 1 to 31 each have their own text in every language branch of GetMsgError.
     * errInvalidPinC at 32 opens a block that runs to 47 and is filled by pinErrorCode, which is
     * why 33 to 47 have no named constant. errNeedUserIntervention sits just above that block at
     * 48.
     */
    public static final int errNullPointer = 1;
    public static final int errReaderAbsent = 2;
    public static final int errNotConnected = 3;
    public static final int errKeyIsAbsent = 4;
    public static final int errInvalidDataAdmin = 5;
    public static final int errInvalidParameterFunction = 6;
    public static final int errInvalidKeyType = 7;
    public static final int errDisconnect = 8;
    public static final int errNoMemoryOnCard = 9;
    public static final int errInvalidCryptoParameter = 10;
    public static final int errAlgorithmNotSupported = 11;
    public static final int errEncryptData = 12;
    public static final int errDecryptData = 13;
    public static final int errInvalidStructureData = 14;
    public static final int errNotFoundCertForDecrypt = 15;
    public static final int errInvalidParamType = 16;
    public static final int errGenerateSharedSecret = 17;
    public static final int errWorkWithCard = 18;
    public static final int errInvalidInit = 19;
    public static final int errKeyInaccessible = 20;
    public static final int errNeedOtherAliase = 21;
    public static final int errSignData = 22;
    public static final int errVerifySign = 23;
    public static final int errInvalidChangePin = 24;
    public static final int errDeviceBlocked = 25;
    public static final int errUserCancel = 26;
    public static final int errMutex = 27;
    public static final int errCardNotActiv = 28;
    public static final int errNeedPin = 29;
    public static final int errSecureChannel = 30;
    public static final int errAliaseNotFound = 31;
    public static final int errInvalidPinC = 32;
    public static final int errNeedUserIntervention = 48;
    
    /**
     * Returns a fixed point for a key size, taken from one of two tables that isX selects, and
     * builds a new EcPoint from two hex strings on each call. With isX false, ten sizes are
     * covered (163, 167, 173, 179, 191, 233, 257, 307, 367, 431). With isX true, only five are
     * covered (173, 179, 191, 233, 431). Any other combination, such as 257 with isX true, matches
     * no case and returns null.
     */
    static EcPoint getStdCurvePoint(int keySize, boolean isX){
        // Stays null when the switch below has no matching case.
        EcPoint point = null;
        if(!isX){
            switch(keySize){
                case 163:
                    point = new EcPoint(
                            "2E2F85F5DD74CE983A5C4237229DAF8A3F35823BE",
                            "3843CE8AF451A343B9EF05B3840BA06CDCB699B34");
                    break;
                case 167:
                    point = new EcPoint(
                            "7A1F6653786A68192803910A3D30B2A2018B21CD54",
                            "5F9F1E4C9EE6F38E601115BB3FBE58E2C4462B5DA6");
                    break;
                case 173:
                    point = new EcPoint(
                            "4D41A619BCC6EADF0448FA22FAD567A9181D37389CA",
                            "102AB794D7DAC03F26C77D27AA7ED7D3AB58CAF6D9F6");
                    break;
                case 179:
                    point = new EcPoint(
                            "6BA06FE51464B2BD26DC57F48819BA9954667022C7D03",
                            "25CA81458491FC8FE1D313AC413F3957B632C9BAEAEB4");
                    break;
                case 191:
                    point = new EcPoint(
                            "714114B762F2FF4A7912A6D2AC58B9B5C2FCFE76DAEB7129",
                            "2976D84D5AE1693CC333EB6F8BC31448BE98B4501FB39BC7");
                    break;
                case 233:
                    point = new EcPoint(
                            "3FCDA526B6CDF83BA1118DF35B3C31761D3545F32728D003EEB25EFE96",
                            "9C54298624BFC63CDA852C968C69232270869ECE7B45B976119DB9E87B");
                    break;
                case 257:
                    point = new EcPoint(
                            "02A29EF207D0E9B6C55CD260B306C7E007AC491CA1B10C62334A9E8DCD8D20FB7",
                            "10686D41FF744D4449FCCF6D8EEA03102E6812C93A9D60B978B702CF156D814EF");
                    break;
                case 307:
                    point = new EcPoint(
                            "216EE8B189D291A0224984C1E92F1D16BF75CCD825A087A239B276D3167743C52C02D6E7232AA",
                            "5D9306BACD22B7FAEB09D2E049C6E2866C5D1677762A8F2F2DC9A11C7F7BE8340AB2237C7F2A0");
                    break;
                case 367:
                    point = new EcPoint(
                            "324A6EDDD512F08C49A99AE0D3F961197A76413E7BE81A400CA681E09639B5FE12E59A109F78BF4A373541B3B9A1",
                            "1AB597A5B4477F59E39539007C7F977D1A567B92B043A49C6B61984C3FE3481AAF454CD41BA1F051626442B3C10");
                    break;
                case 431:
                    point = new EcPoint(
                            "1A62BA79D98133A16BBAE7ED9A8E03C32E0824D57AEF72F88986874E5AAE49C27BED49A2A95058068426C2171E99FD3B43C5947C857D",
                            "70B5E1E14031C1F70BBEFE96BDDE66F451754B4CA5F48DA241F331AA396B8D1839A855C1769B1EA14BA53308B5E2723724E090E02DB9");
                    break;
            }
        }
        else{
            // This table lacks 163, 167, 257, 307 and 367, so those sizes give null here even
            // though the other table has them.
            switch(keySize){
                case 173:
                    point = new EcPoint(
                            "0A3B8B8D704089B24318CAA51917CB6E424B4E6DEA56",
                            "00C0F12E20F3437B6A8290B6DB031C6E0BE5E4FEA6EB");
                    break;
                case 179:
                    point = new EcPoint(
                            "11F4112265410477159E0D3E39BC4AC4ADE43B21B66B9",
                            "2CF6F78484D0B4719C0F6AB2340AC3D601466F5884651");
                    break;
                case 191:
                    point = new EcPoint(
                            "7159E0D3E39BC4AC4ADE43B21B66B94F2AF25ABEEB1D85D3",
                            "57826C6E4E49B2A47335B76985E17990E6CE93698F43303C");
                    break;
                case 233:
                    point = new EcPoint(
                            "0A0823B8ACF069F1CDE256256F21D90DB35CA795792D5F758EC2E9992FB",
                            "191565818292C3129D178560EDC1BD9050A2D18852B2BBE3C1B73906512");
                    break;
                case 431:
                    point = new EcPoint(
                            "2020182CFCD7C724157B363D4ABFD4C16251773C595D4E5C88572FA9D5EBB58142326448C08D3EE3E17E40B835D3090DCFBA7C5ADEA6",
                            "18E1B6EFB28EEF8A1F9C1859ED57C74CA747E4E1A60294C005D1920E80903A432929855828DD7F21714F837E119A044987F00110ADAD");
                    break;
            }
        }

        return point;
    }

    /**
     * Returns buildErrorCode(errorCode) + ": " + text, and reads the language again on every call.
     * For example, in English errKeyIsAbsent gives "417604: Key is absent", and pinErrorCode(3),
     * which is 35, gives "417623: Invalid PIN (3 attempts remain)".
     */
    public static String GetMsgError(int errorCode) {
        // Compared with case-sensitive equals: "ru" selects Russian, "ua" selects Ukrainian, and
        // any other value, including "RU", falls to English.
        String ln = AvtorJcaProv.initF.getLanguage();

        // All three language branches have the same shape, the PIN block first and then a switch
        // on the named codes, so a new code needs a case in all three switches.
        if (ln.equals("ru")) {
            // 47 is the top of the PIN block and gets a message without a count. pinErrorCode
            // returns it for a counter of 15, since 32 + 15 = 47.
            if (errorCode == 47) {
                return buildErrorCode(errorCode) + ": " + "Неправильный ПИН";
            } else if (errorCode < 47 && errorCode >= errInvalidPinC) {
                return buildErrorCode(errorCode) + ": " + "Неправильный ПИН ( осталось " +
                        (errorCode & 0xf) + " попыток)";
            } else {
                switch (errorCode) {
                    case errNullPointer:
                        return buildErrorCode(errorCode) + ": " + "Неправильные данные";
                    case errReaderAbsent:
                        return buildErrorCode(errorCode) + ": " + "Требуемый ридер или карта отсутствует";
                    case errNotConnected:
                        return buildErrorCode(errorCode) + ": " + "Невозможно подключиться к смарт-карте";
                    case errKeyIsAbsent:
                        return buildErrorCode(errorCode) + ": " + "Ключ отсутствует";
                    case errInvalidDataAdmin:
                        return buildErrorCode(errorCode) + ": " + "Неправильный отклик от администратора";
                    case errInvalidParameterFunction:
                        return buildErrorCode(errorCode) + ": " + "Неправильные параметры";
                    case errInvalidKeyType:
                        return buildErrorCode(errorCode) + ": " + "Недопустимый тип ключа";
                    case errDisconnect:
                        return buildErrorCode(errorCode) + ": " + "Ошибка отключения от смарт-карты";
                    case errNoMemoryOnCard:
                        return buildErrorCode(errorCode) + ": " + "Недостаточно памяти на смарт-карте";
                    case errInvalidCryptoParameter:
                        return buildErrorCode(errorCode) + ": " + "Неправильные криптопараметры";
                    case errAlgorithmNotSupported:
                        return buildErrorCode(errorCode) + ": " + "Указанный алгоритм не поддерживается";
                    case errEncryptData:
                        return buildErrorCode(errorCode) + ": " + "Ошибка шифрования данных";
                    case errDecryptData:
                        return buildErrorCode(errorCode) + ": " + "Ошибка расшифрования данных";
                    case errInvalidStructureData:
                        return buildErrorCode(errorCode) + ": " + "Недопустимая структура данных";
                    case errNotFoundCertForDecrypt:
                        return buildErrorCode(errorCode) + ": " + "Не найден сертификат для расшифрования";
                    case errInvalidParamType:
                        return buildErrorCode(errorCode) + ": " + "Недопустимый тип параметра";
                    case errGenerateSharedSecret:
                        return buildErrorCode(errorCode) + ": " + "Ошибка генерации общего секрета";
                    case errWorkWithCard:
                        return buildErrorCode(errorCode) + ": " + "Ошибка работы со смарт-картой";
                    case errInvalidInit:
                        return buildErrorCode(errorCode) + ": " + "Ошибка инициализации";
                    case errKeyInaccessible:
                        return buildErrorCode(errorCode) + ": " + "Ключ недоступен";
                    case errNeedOtherAliase:
                        return buildErrorCode(errorCode) + ": " + "Дублирование имен";
                    case errSignData:
                        return buildErrorCode(errorCode) + ": " + "Ошибка подписи данных";
                    case errVerifySign:
                        return buildErrorCode(errorCode) + ": " + "Неправильная подпись";
                    case errInvalidChangePin:
                        return buildErrorCode(errorCode) + ": " + "Недопустимый новый ПИН";
                    case errDeviceBlocked:
                        return buildErrorCode(errorCode) + ": " + "Устройство заблокировано";
                    case errUserCancel:
                        return buildErrorCode(errorCode) + ": " + "Операция отменена пользователем";
                    case errMutex:
                        return buildErrorCode(errorCode) + ": " + "Устройство не инициализировано или доступ к устройству невозможен";
                    case errCardNotActiv:
                        return buildErrorCode(errorCode) + ": " + "Смарт-карта не активирована или не поддерживается";
                    case errNeedPin:
                        return buildErrorCode(errorCode) + ": " + "Требуется ПИН";
                    case errSecureChannel:
                        return buildErrorCode(errorCode) + ": " + "Ошибка защищенного канала";
                    case errAliaseNotFound:
                        return buildErrorCode(errorCode) + ": " + "Идентификатор не найден";
                    case errNeedUserIntervention:
                        return buildErrorCode(errorCode) + ": " + "Необходимо вмешательство пользователя";
                    // Any code without a case, such as 0 or 49, yields only the prefix followed by
                    // ": " with no text.
                    default:
                        return buildErrorCode(errorCode) + ": ";
                }
            }
        } else if (ln.equals("ua")) {
            // Same PIN handling as the Russian branch, with Ukrainian texts.
            if (errorCode == 47) {
                return buildErrorCode(errorCode) + ": " + "Неправильний ПІН";
            } else if (errorCode < 47 && errorCode >= errInvalidPinC) {
                return buildErrorCode(errorCode) + ": " + "Неправильний ПІН ( залишилось " +
                        (errorCode & 0xf) + " спроб)";
            } else {
                switch (errorCode) {
                    case errNullPointer:
                        return buildErrorCode(errorCode) + ": " + "Неправильні дані";
                    case errReaderAbsent:
                        return buildErrorCode(errorCode) + ": " + "Необхідний рідер відсутній";
                    case errNotConnected:
                        return buildErrorCode(errorCode) + ": " + "Неможливо підключитись до смарт-карти";
                    case errKeyIsAbsent:
                        return buildErrorCode(errorCode) + ": " + "Ключ відсутній";
                    case errInvalidDataAdmin:
                        return buildErrorCode(errorCode) + ": " + "Неправильний відгук від адміністратора";
                    case errInvalidParameterFunction:
                        return buildErrorCode(errorCode) + ": " + "Неправильні параметри";
                    case errInvalidKeyType:
                        return buildErrorCode(errorCode) + ": " + "Неприпустимий тип ключа";
                    case errDisconnect:
                        return buildErrorCode(errorCode) + ": " + "Помилка відключення від смарт-карти";
                    case errNoMemoryOnCard:
                        return buildErrorCode(errorCode) + ": " + "Недостатньо пам'яті на смарт-карті";
                    case errInvalidCryptoParameter:
                        return buildErrorCode(errorCode) + ": " + "Неправильні криптографічні параметри";
                    case errAlgorithmNotSupported:
                        return buildErrorCode(errorCode) + ": " + "Вказанній алгоритм не підтримується";
                    case errEncryptData:
                        return buildErrorCode(errorCode) + ": " + "Помилка шифрування даних";
                    case errDecryptData:
                        return buildErrorCode(errorCode) + ": " + "Помилка розшифрування даних";
                    case errInvalidStructureData:
                        return buildErrorCode(errorCode) + ": " + "Неправильна структура даних";
                    case errNotFoundCertForDecrypt:
                        return buildErrorCode(errorCode) + ": " + "Відсутній сертифікат для розшифрування даних";
                    case errInvalidParamType:
                        return buildErrorCode(errorCode) + ": " + "Неприпустимий тип параметру";
                    case errGenerateSharedSecret:
                        return buildErrorCode(errorCode) + ": " + "Помилка генерації загального секрету";
                    case errWorkWithCard:
                        return buildErrorCode(errorCode) + ": " + "Помилка при роботі зі смарт-картою";
                    case errInvalidInit:
                        return buildErrorCode(errorCode) + ": " + "Помилка ініціалізації";
                    case errKeyInaccessible:
                        return buildErrorCode(errorCode) + ": " + "Ключ недоступний";
                    case errNeedOtherAliase:
                        return buildErrorCode(errorCode) + ": " + "Дублювання імен";
                    case errSignData:
                        return buildErrorCode(errorCode) + ": " + "Помилка підпису даних";
                    case errVerifySign:
                        return buildErrorCode(errorCode) + ": " + "Неправильний підпис";
                    case errInvalidChangePin:
                        return buildErrorCode(errorCode) + ": " + "Неприпустимий новій ПІН";
                    case errDeviceBlocked:
                        return buildErrorCode(errorCode) + ": " + "Пристрій заблоковано";
                    case errUserCancel:
                        return buildErrorCode(errorCode) + ": " + "Операція відмінена користувачем";
                    case errMutex:
                        return buildErrorCode(errorCode) + ": " + "Пристрій не ініціалізовано або доступ до нього неможливий";
                    case errCardNotActiv:
                        return buildErrorCode(errorCode) + ": " + "Смарт-карта не активована або не підтримується";
                    case errNeedPin:
                        return buildErrorCode(errorCode) + ": " + "Необхідний ПІН";
                    case errSecureChannel:
                        return buildErrorCode(errorCode) + ": " + "Помилка захищеного каналу";
                    case errAliaseNotFound:
                        return buildErrorCode(errorCode) + ": " + "Ідентифікатор не знайдений";
                    case errNeedUserIntervention:
                        return buildErrorCode(errorCode) + ": " + "Необхідне втручання користувача";
                    default:
                        return buildErrorCode(errorCode) + ": ";
                }
            }
        } else {
            // Reached for any language value other than "ru" or "ua", so English is the fallback
            // and not only the choice for an English setting.
            if (errorCode == 47) {
                return buildErrorCode(errorCode) + ": " + "Invalid PIN";
            } else if (errorCode < 47 && errorCode >= errInvalidPinC) {
                return buildErrorCode(errorCode) + ": " + "Invalid PIN (" +
                        (errorCode & 0xf) + " attempts remain)";
            } else {
                // Texts here follow the same case order as the other two switches.
                switch (errorCode) {
                    case errNullPointer:
                        return buildErrorCode(errorCode) + ": " + "Null object";
                    case errReaderAbsent:
                        return buildErrorCode(errorCode) + ": " + "Reader or card is absent";
                    case errNotConnected:
                        return buildErrorCode(errorCode) + ": " + "Can not connect";
                    case errKeyIsAbsent:
                        return buildErrorCode(errorCode) + ": " + "Key is absent";
                    case errInvalidDataAdmin:
                        return buildErrorCode(errorCode) + ": " + "Invalid data from administrator";
                    case errInvalidParameterFunction:
                        return buildErrorCode(errorCode) + ": " + "Invalid parameter";
                    case errInvalidKeyType:
                        return buildErrorCode(errorCode) + ": " + "Invalid key type";
                    case errDisconnect:
                        return buildErrorCode(errorCode) + ": " + "Disconnection error";
                    case errNoMemoryOnCard:
                        return buildErrorCode(errorCode) + ": " + "No memory on the card";
                    case errInvalidCryptoParameter:
                        return buildErrorCode(errorCode) + ": " + "Invalid crypto parameter";
                    case errAlgorithmNotSupported:
                        return buildErrorCode(errorCode) + ": " + "Algorithm isn't supported";
                    case errEncryptData:
                        return buildErrorCode(errorCode) + ": " + "Encryption error";
                    case errDecryptData:
                        return buildErrorCode(errorCode) + ": " + "Decryption error";
                    case errInvalidStructureData:
                        return buildErrorCode(errorCode) + ": " + "Invalid data structure";
                    case errNotFoundCertForDecrypt:
                        return buildErrorCode(errorCode) + ": " + "Certificate for decryption is not found";
                    case errInvalidParamType:
                        return buildErrorCode(errorCode) + ": " + "Invalid parameter's type";
                    case errGenerateSharedSecret:
                        return buildErrorCode(errorCode) + ": " + "Shared secret generation error";
                    case errWorkWithCard:
                        return buildErrorCode(errorCode) + ": " + "Card command error";
                    case errInvalidInit:
                        return buildErrorCode(errorCode) + ": " + "Invalid initialization";
                    case errKeyInaccessible:
                        return buildErrorCode(errorCode) + ": " + "Key is inaccessible";
                    case errNeedOtherAliase:
                        return buildErrorCode(errorCode) + ": " + "Duplicate name";
                    case errSignData:
                        return buildErrorCode(errorCode) + ": " + "Sign data error";
                    case errVerifySign:
                        return buildErrorCode(errorCode) + ": " + "Signature verification  error";
                    case errInvalidChangePin:
                        return buildErrorCode(errorCode) + ": " + "Invalid new PIN";
                    case errDeviceBlocked:
                        return buildErrorCode(errorCode) + ": " + "The device is blocked";
                    case errUserCancel:
                        return buildErrorCode(errorCode) + ": " + "Canceled by user";
                    case errMutex:
                        return buildErrorCode(errorCode) + ": " + "The device is not initialized or access to the device is impossible";
                    case errCardNotActiv:
                        return buildErrorCode(errorCode) + ": " + "The card is not activated or not supported";
                    case errNeedPin:
                        return buildErrorCode(errorCode) + ": " + "PIN required";
                    case errSecureChannel:
                        return buildErrorCode(errorCode) + ": " + "Secure channel error";
                    case errAliaseNotFound:
                        return buildErrorCode(errorCode) + ": " + "Aliase not found";
                    case errNeedUserIntervention:
                        return buildErrorCode(errorCode) + ": " + "Need user intervention";
                    default:
                        return buildErrorCode(errorCode) + ": ";
                }
            }
        }
    }

    /**
     * Pads codes below 0x10 to two lowercase hex digits and puts the fixed prefix 4176 in front.
     * For example, 5 gives "417605", 31 gives "41761f" and 48 gives "417630". Codes of 0x100 and
     * above produce three or more digits after the prefix.
     */
    private static String buildErrorCode(int errCode) {
        String ret;
        if (errCode < 0x10) {
            ret = "0" + Integer.toHexString(errCode);
        } else {
            ret = Integer.toHexString(errCode);
        }
        return "4176" + ret;
    }

    /**
     * Keeps only the low four bits of the counter, so the result always falls in 32..47 and larger
     * counters wrap. For example, 3 gives 35, 15 gives 47, and 16 gives 32, which GetMsgError
     * reports as zero attempts.
     */
    static int pinErrorCode(int pinTryCounter) {
        return errInvalidPinC + (pinTryCounter & 0xf);
    }

    /**
     * Matches case-insensitively and tests the full transformation strings before the bare name.
     * Plain GOST28147 and GOST28147/CFB/NoPadding both map to the CFB identifier, while CNT and
     * ECB are only recognized by their full strings. Any other text, including other modes or
     * paddings, throws with the localized unsupported-algorithm message.
     */
    static String getAlgorithmOid(String algorithm) throws NoSuchAlgorithmException {
        String ret = "";

        if (algorithm.equalsIgnoreCase(keyAgreementAvtorDh)) {
            ret = "1.2.804.2.1.1.1.1.3.1.1";
        } else if (algorithm.equalsIgnoreCase(keyAgreementEcdhStd)) {
            ret = "1.2.804.2.1.1.1.1.3.5";
        } else if (algorithm.equalsIgnoreCase(keyAgreementEcdhCft)) {
            ret = "1.2.804.2.1.1.1.1.3.4";
        } else if (algorithm.equalsIgnoreCase("GOST28147/CNT/NoPadding")) {
            ret = "1.2.804.2.1.1.1.1.1.1.2";
        } else if (algorithm.equalsIgnoreCase("GOST28147/ECB/PKCS5Padding")) {
            ret = "1.2.804.2.1.1.1.1.1.1.1";
        } else if (algorithm.equalsIgnoreCase(algorithmGost28147) || algorithm.equalsIgnoreCase("GOST28147/CFB/NoPadding")) {
            ret = "1.2.804.2.1.1.1.1.1.1.3";
        } else {
            // The exception text comes from GetMsgError, so its language depends on the provider
            // setting at the moment of the call.
            throw new NoSuchAlgorithmException(Consts.GetMsgError(errAlgorithmNotSupported));
        }

        return ret;
    }

    /**
     * Works as the inverse of getAlgorithmOid on the dotted form of the identifier, except that
     * the CFB identifier always comes back as the full "GOST28147/CFB/NoPadding". A round trip
     * that starts from the bare name GOST28147 therefore does not return the same text. Unknown
     * identifiers throw the same localized exception as getAlgorithmOid.
     */
    static String getAlgorithmName(ObjectIdentifier oid) throws NoSuchAlgorithmException {
        // The comparisons below match this dotted text form against the same literals that
        // getAlgorithmOid returns.
        String algStr = oid.toString();
        String ret;

        if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.1.1")) {
            ret = keyAgreementAvtorDh;
        } else if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.5")) {
            ret = keyAgreementEcdhStd;
        } else if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.4")) {
            ret = keyAgreementEcdhCft;
        } else if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.2")) {
            ret = "GOST28147/CNT/NoPadding";
        } else if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.3")) {
            ret = "GOST28147/CFB/NoPadding";
        } else if (algStr.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.1")) {
            ret = "GOST28147/ECB/PKCS5Padding";
        } else {
            throw new NoSuchAlgorithmException(Consts.GetMsgError(errAlgorithmNotSupported));
        }

        return ret;
    }

    /**
     * Reverse bytes in array, if s = "01 02 03", then after reverse s =
     * "03 02 01"
     *
     * @param b array to reverse in place
     * @param len number of leading bytes to reverse
     */
    public static void ByteReverse(byte[] b, int len) {
        byte u8;

        // A null array is ignored without error. len is not checked, though: if it exceeds
        // b.length, the first read of b[len - 1] throws ArrayIndexOutOfBoundsException.
        if (b == null) {
            return;
        }

        // i1 walks up from the start and i2 walks down from len - 1, swapping as they go. For len
        // 5, the loop swaps index 0 with 4 and 1 with 3, leaves index 2 in place, and does not
        // touch bytes from index len onward.
        int i1 = 0;
        int i2 = len - 1;
        // Runs len / 2 times, so a len of 0 or 1, or any negative len, makes no swap at all.
        for (int i = 0; i < len / 2; i++) {
            u8 = b[i1];
            b[i1] = b[i2];
            b[i2] = u8;
            i1++;
            i2--;
        }
    }
}
