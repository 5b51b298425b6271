package com.solreto.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solreto.api.ApiClient;
import com.solreto.models.Article;
import com.solreto.models.Button;
import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.models.Section;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.keepinmind.altoadige.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagazineStorage {

    /**
     * getDir names issue folders from this prefix plus the id, while the pattern in
     * removeOrphanedMagazines hard-codes "magazine-"; changing one without the other leaves
     * folders that removeOrphanedMagazines no longer matches.
     */
    public static String dirPrefix = "magazine-";

    /**
     * Функция сохранения скачанного журнала
     * во внутреннюю базу через 'SharedPreferences'
     *
     * @param context контекст
     * @param download Само скачивание
     */

    public static void saveDownload (Context context, Download download) {
        // Keyed by the decimal issue id, the same key getDownload and deleteDownload use; saving
        // the same id again overwrites the entry.
        String json = createGson().toJson(download);
        context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                .edit().putString(Integer.toString(download.getId()), json).apply();
    }

    /**
     * Адреса файлов журнала и имена,
     * под которыми они сохраняются (<url, name.type>)
     *
     * @param context контекст
     * @param magazine Журнал
     */

    public static LinkedHashMap<String, String> getDownloadUrls (Context context, Magazine magazine) {
        // LinkedHashMap keeps the order below, magazine.json first; equal urls collapse into one
        // entry holding the later file name.
        LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        urls.put(magazine.getJsonUrl(context), "magazine.json");
        urls.put(magazine.getPdfUrl(context), "magazine.pdf");
        urls.put(magazine.getButtonsUrl(context), "buttons.json");
        urls.put(magazine.getSectionsUrl(context), "sections.json");
        // articles.json is requested only when enable_articles is set; loadArticles returns null
        // for issues saved without it.
        if (context.getResources().getBoolean(R.bool.enable_articles)) {
            urls.put(magazine.getArticlesUrl(context), "articles.json");
        }
        return urls;
    }

    /**
     * Удаление папки с журналами
     *
     * @param context контекст
     */

    public static void deleteMagazinesDir (Context context) {
        // Removes the magazines folder under the files or external files path chosen by
        // isExternalStorage; per-issue folders from getMagazineDir live under the app data dir and
        // are not touched.
        File dir = new File(getMagazinesRoot(context));
        deleteRecursive(dir);
    }

    /**
     * Рекурсивное удаление данных
     *
     * @param fileOrDirectory Удаляемый файл или папка
     * @return Удалось ли удалить сам 'fileOrDirectory'
     */

    public static boolean deleteRecursive (File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] entries = fileOrDirectory.listFiles();
            if (entries == null) {
                return true;
            }

            // Results for single entries are ignored; only the final delete of fileOrDirectory is
            // reported, and it fails if anything remained inside.
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    deleteRecursive(entries[i]);
                } else {
                    entries[i].delete();
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Парсинг данных от Json
     *
     * @param json Сам Json
     * @return Возвращает класс Download
     */

    private static Download parseDownload (String json) {
        return createGson().fromJson(json, Download.class);
    }

    /**
     * @param fileOrDirectory Папка
     * @return Суммарный размер файлов в папке
     */

    public static long directorySize (File fileOrDirectory) {
        // Only regular files add to the total; subfolders are summed recursively.
        long length = 0;

        for (File file : fileOrDirectory.listFiles()) {
            if (file.isFile()) {
                length += file.length();
            } else {
                length += directorySize(file);
            }
        }

        return length;
    }

    /**
     * Сохранённое скачивание журнала
     *
     * @param context контекст
     * @param issueId Номер журнала
     * @return Скачивание или null, если его нет
     */

    public static Download getDownload (Context context, int issueId) {
        SharedPreferences prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        // Same decimal-id key that saveDownload writes.
        String json = prefs.getString(String.valueOf(issueId), null);
        if (json == null) {
            return null;
        }
        return parseDownload(json);
    }

    /**
     * Все сохранённые скачивания
     *
     * @param context контекст
     * @return Список скачиваний
     */

    public static ArrayList<Download> getAllDownloads (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        Map<String, ?> downloadsMap = prefs.getAll();

        ArrayList<Download> downloads = new ArrayList<>();

        for (Map.Entry<String, ?> entry : downloadsMap.entrySet())
        {
            // Every value in "downloads" must be a Download JSON string; the order follows the map
            // from getAll, not issue order.
            downloads.add(MagazineStorage.parseDownload(entry.getValue().toString()));
        }

        return downloads;
    }

    /**
     * Получение абсолютного пути
     *
     * @param context контекст
     * @return Абсолютный путь внешней папки файлов приложения
     */

    private static String externalFilesPath (Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Путь к файлу в папке журнала
     *
     * @param magazineId Номер журнала
     * @param fileName Сам файл который лежит в этом журнале
     * @return Путь к файлу
     */

    public static String getFilePath (Context context, int magazineId, String fileName) {
        return getMagazineDirPath(context, magazineId) + File.separator + fileName;
    }

    /**
     * Папка журнала, имя которой начинается с 'dirPrefix'
     *
     * @param context контекст
     * @param magazineId Идентификация журнала, по которой ищется журнал
     * @return Возвращает папку, где хранится журнал
     */

    public static File getMagazineDir (Context context, int magazineId) {
        // Android prepends "app_" to the name, so issue 42 lives in "app_magazine-42" in the data
        // dir; the folder is created if it does not exist.
        return context.getDir(dirPrefix + Integer.toString(magazineId), Context.MODE_PRIVATE);
    }

    /**
     * Получение пути в котором лежит журнал
     *
     * @param context контекст
     * @param magazineId Идентификация журнала, по которой ищется журнал
     * @return Путь журнала
     */

    public static String getMagazineDirPath (Context context, int magazineId) {
        return getMagazineDir(context, magazineId).getPath();
    }

    /**
     * Gson с адаптером для дат
     *
     * @return Настроенный Gson
     */

    public static Gson createGson () {
        // saveDownload and parseDownload both go through this, so Date fields round-trip with
        // ApiClient.DateAdapter.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new ApiClient.DateAdapter());
        return builder.create();
    }

    /**
     * Корневая папка журналов во внешней
     * или внутренней памяти
     *
     * @param context контекст
     * @return Путь к папке журналов
     */

    private static String getMagazinesRoot (Context context) {
        // Always ends with a slash, such as ".../files/magazines/".
        return (isExternalStorage(context)
                ? externalFilesPath(context)
                : context.getFilesDir().getAbsolutePath())
                + "/magazines/";
    }

    /**
     * Включено ли хранение во внешней памяти
     * в старых настройках
     *
     * @param context контекст
     * @return true, если журналы хранятся во внешней памяти
     */

    private static boolean isExternalStorage (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Dolomiten \u2022 Zett", Context.MODE_PRIVATE);
        String flag = prefs.getString("FLAG_EXTERNAL", null);
        // True only when the legacy value equals "FLAG_EXTERNAL"; a missing entry means internal
        // storage.
        return "FLAG_EXTERNAL".equals(flag);
    }

    /**
     * Статьи журнала из 'articles.json'
     *
     * @param context контекст
     * @param magazineId Идентификатор журнала
     * @return Статьи или null, если файла нет
     */

    public static ArrayList<Article> loadArticles (Context context, int magazineId) {
        // Only a missing file yields null; the file is read whole before parsing.
        try {
            FileInputStream inputStream = new FileInputStream(getFilePath(context, magazineId, "articles.json"));
            String json = readStream(inputStream);
            return ApiClient.getGson().fromJson(json, new TypeToken<ArrayList<Article>>() {}.getType());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Кнопки журнала из 'buttons.json'
     *
     * @param context контекст
     * @param magazineId Идентификатор журнала
     * @return Функциональные кнопки внутри журнала или null, если файла нет
     */

    public static ArrayList<Button> loadButtons (Context context, int magazineId) {
        try {
            FileInputStream inputStream = new FileInputStream(getFilePath(context, magazineId, "buttons.json"));
            String json = readStream(inputStream);
            return ApiClient.getGson().fromJson(json, new TypeToken<ArrayList<Button>>() {}.getType());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Номер журнала из имени файла по шаблону
     *
     * @param pattern Шаблон с номером в первой группе
     * @param fileName Название файла
     * @return Номер или null, если имя не подходит
     */

    private static Integer parseMagazineId (Pattern pattern, String fileName) {
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.matches()) {
            return Integer.valueOf(matcher.group(1));
        }

        return null;
    }

    /**
     * Загрузка журнала из 'magazine.json'
     *
     * @param context контекст
     * @param magazineId Идентификатор журнала
     * @return Сам журнал
     */

    public static Magazine loadMagazine (Context context, int magazineId) throws FileNotFoundException {
        // Unlike the other loaders, a missing file reaches the caller as FileNotFoundException
        // instead of null.
        FileInputStream inputStream = new FileInputStream(getFilePath(context, magazineId, "magazine.json"));
        String json = readStream(inputStream);
        return ApiClient.getGson().fromJson(json, Magazine.class);
    }

    /**
     * Секции журнала из 'sections.json'
     *
     * @param context контекст
     * @return Секции или null, если файла нет
     */

    public static ArrayList<Section> loadSections (Context context, int magazineId) {
        try {
            FileInputStream inputStream = new FileInputStream(getFilePath(context, magazineId, "sections.json"));
            String json = readStream(inputStream);
            return ApiClient.getGson().fromJson(json, new TypeToken<ArrayList<Section>>() {}.getType());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Чтение потока в строку
     *
     * @param is Поток
     * @return Прочитанная строка
     */

    private static String readStream (InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        try {
            int bytesRead;
            // Reads in 1024-byte chunks until read returns -1.
            while ((bytesRead = is.read(b)) != -1) {
                bo.write(b, 0, bytesRead);
            }
            bo.close();
            is.close();

        } catch (IOException ie) {
            // On a read error the bytes read so far are still returned.
            Log.d("ERROR", "Exception thrown while parsing JSON: " + ie);
        }

        // Bytes are decoded with the platform default charset.
        return bo.toString();
    }

    /**
     * Удаление указанного журнала по номеру
     *
     * @param context контекст
     * @param issueId Номер журнала
     */

    public static void deleteDownload (Context context, int issueId) {
        // The record goes before the folder, so a folder left by a failed delete is one
        // removeOrphanedMagazines treats as orphaned later.
        context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                .edit().remove(Integer.toString(issueId)).apply();

        deleteRecursive(context.getDir(dirPrefix + Integer.toString(issueId), Context.MODE_PRIVATE));
    }

    /**
     * Создание скачивания
     *
     * @param magazine Сам журнал
     * @return Загруженный журнал через класс Download
     */

    public static Download toDownload (Magazine magazine) {
        // Copies id, version, name, description, image url and product; no files are read or
        // written.
        return new Download(
                magazine.getId(),
                magazine.getVersion(),
                magazine.getName(),
                magazine.getDescription(),
                magazine.getImageUrl(),
                magazine.getProduct()
        );
    }

    /**
     * Удаление папок журналов, для которых
     * нет сохранённого скачивания
     *
     * @param context контекст
     */

    public static void removeOrphanedMagazines (Context context) {
        File appDir = new File(context.getApplicationInfo().dataDir);
        // matches() needs the whole name; ".*" accepts the "app_" prefix getDir adds, so
        // "app_magazine-42" yields 42.
        Pattern pattern = Pattern.compile(".*magazine-([0-9]+)");

        List<Integer> downloadIds = new ArrayList<>();
        for (Download download : getAllDownloads(context)) {
            downloadIds.add(download.getId());
        }

        for (File file : appDir.listFiles()) {
            Integer id = parseMagazineId(pattern, file.getName());
            // Names that do not match give null and are skipped; only folders without a saved
            // download are deleted.
            if (id != null && !downloadIds.contains(id)) {
                deleteRecursive(context.getDir(dirPrefix + Integer.toString(id), Context.MODE_PRIVATE));
            }
        }
    }
}
