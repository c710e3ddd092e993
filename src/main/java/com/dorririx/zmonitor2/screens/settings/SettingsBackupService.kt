package com.dorririx.zmonitor2.screens.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.dorririx.zmonitor2.config.SettingsXml
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.ConfigProfile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exportação e importação de todas as definições do operador como XML, em ficheiro ou como
 * perfil guardado na base de dados.
 */
class SettingsBackupService(
    private val applicationContext: Context,
    private val prefs: SharedPreferences,
    /**
     * Fábrica do repositório; por omissão obtém a instância da [RepositoryFactory] e devolve
     * null quando a ligação falha.
     */
    private val repositoryProvider: (Context) -> IRepository? = { ctx ->
        RepositoryFactory.getInstance(ctx).takeIf { it.connect(ctx) }
    }
) {
    // Also used when the list or a profile's content comes back null.
    class ProfilesUnavailable : Exception("perfis indisponíveis: sem ligação à base de dados")
    class ProfileWriteFailed : Exception("o servidor não confirmou a escrita do perfil")

    companion object {
        /** Teto de tamanho do ficheiro importado. */
        const val MAX_FILE_BYTES = 1L shl 20  // 1 MiB

        /** Teto do nome guardado. */
        private const val MAX_PROFILE_NAME = 60

        private const val MAX_PROFILE_DESCRIPTION = 200

        private const val FILE_PREFIX = "zsmonitor_"
        private const val FILE_EXTENSION = ".xml"
        private const val TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss"
        private const val EXPORTED_AT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
        private const val TAG = "SettingsBackup"
    }

    /**
     * Nome de ficheiro proposto ao abrir o seletor:
     * `zsmonitor_AAAAMMDD_HHMMSS_vVERSAObCODIGO.xml`.
     */
    fun suggestedFileName(): String {
        // Locale.US keeps the digits ASCII whatever the device locale. The time is in the device's
        // default zone.
        val stamp = SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(Date())
        return "$FILE_PREFIX${stamp}_v${versionName()}b${versionCode()}$FILE_EXTENSION"
    }

    /**
     * Grava as definições no [uri] escolhido. `"wt"` trunca o ficheiro existente — nunca reutiliza
     * bytes de um export maior anterior.
     */
    suspend fun exportTo(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val appPackage = applicationContext.packageName
            val version = versionName()
            val versionCode = versionCode()
            // The pattern has no zone offset, so the value is device-local time.
            val exportedAt = SimpleDateFormat(EXPORTED_AT_PATTERN, Locale.US).format(Date())
            val xml = SettingsXml.export(prefs, appPackage, version, versionCode, exportedAt)

            // "wt" truncates the target before writing. The elvis fires only when openOutputStream
            // returns null, because use here yields Unit.
            applicationContext.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                out.write(xml.toByteArray(Charsets.UTF_8))
            } ?: return@withContext Result.failure(IllegalStateException("openOutputStream devolveu null"))
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao exportar as definições: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    /**
     * Lê, valida e aplica o ficheiro escolhido. Nada é escrito nas preferências antes de a
     * validação passar.
     */
    suspend fun importFrom(uri: Uri): Result<SettingsXml.ImportSummary> = withContext(Dispatchers.IO) {
        try {
            // The declared size only allows early rejection without opening the stream. A provider
            // may omit it, so readBounded still enforces the cap on the real bytes.
            declaredSize(uri)?.let { size ->
                if (size > MAX_FILE_BYTES) {
                    return@withContext Result.failure(SettingsXml.ImportError.FileTooLarge(MAX_FILE_BYTES))
                }
            }
            val stream = applicationContext.contentResolver.openInputStream(uri)
                ?: return@withContext Result.failure(IllegalStateException("openInputStream devolveu null"))
            // A null from readBounded means the cap was exceeded. use closes the stream on every
            // path.
            val bytes = stream.use { readBounded(it) }
                ?: return@withContext Result.failure(SettingsXml.ImportError.FileTooLarge(MAX_FILE_BYTES))

            val parsed = SettingsXml.parse(bytes, applicationContext.packageName)
            // apply runs only when parse succeeded, so preferences are untouched after a rejected
            // file. Result.map does not catch, so an exception from apply reaches the catch below.
            val applied = parsed.map { file -> SettingsXml.apply(prefs, file) }
            applied.onFailure { Log.e(TAG, "Ficheiro recusado: ${it.message}") }
            applied
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao importar as definições: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    /**
     * Lista os perfis guardados no servidor.
     *
     * Falha quando não há ligação à base de dados ou a lista não pôde ser lida.
     */
    suspend fun listProfiles(): Result<List<ConfigProfile>> = withContext(Dispatchers.IO) {
        try {
            val repo = connectedRepository()
                ?: return@withContext Result.failure(ProfilesUnavailable())
            // A null list is reported the same way as a missing connection.
            val list = repo.listConfigProfiles()
                ?: return@withContext Result.failure(ProfilesUnavailable())
            Result.success(list)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao listar os perfis: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    /**
     * Guarda as definições atuais como um perfil novo, sem alterar nenhuma preferência local.
     */
    suspend fun saveProfile(nome: String, descricao: String?): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val repo = connectedRepository()
                ?: return@withContext Result.failure(ProfilesUnavailable())
            // Trimmed first, then capped at 60 characters.
            val safeName = nome.trim().take(MAX_PROFILE_NAME)
            // Trimming runs before the cap, so surrounding whitespace doesn't count toward the
            // 200. A blank description is stored as null rather than an empty string.
            val safeDescription = descricao?.trim()?.take(MAX_PROFILE_DESCRIPTION)?.takeIf { it.isNotEmpty() }
            
            // Exporta as definições atuais para um XML
            val appPackage = applicationContext.packageName
            val version = versionName()
            val versionCode = versionCode()
            val exportedAt = SimpleDateFormat(EXPORTED_AT_PATTERN, Locale.US).format(Date())
            val xmlContent = SettingsXml.export(prefs, appPackage, version, versionCode, exportedAt)
            
            // Guarda o XML como um perfil
            val saved = repo.saveConfigProfile(safeName, safeDescription, xmlContent, versionName())
            // The repository reports failure as false, which becomes ProfileWriteFailed rather
            // than an exception.
            if (saved) Result.success(Unit) else Result.failure(ProfileWriteFailed())
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao gravar o perfil: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    /**
     * Descarrega o perfil indicado e aplica-o da mesma forma que um ficheiro importado.
     */
    suspend fun importProfile(id: Int): Result<SettingsXml.ImportSummary> = withContext(Dispatchers.IO) {
        try {
            val repo = connectedRepository()
                ?: return@withContext Result.failure(ProfilesUnavailable())
            // Null content is reported as ProfilesUnavailable, like a missing connection, and no
            // preference is changed.
            val xmlContent = repo.getConfigProfileContent(id)
                ?: return@withContext Result.failure(ProfilesUnavailable())

            // Converte o conteúdo XML em bytes e aplica
            val bytes = xmlContent.toByteArray(Charsets.UTF_8)
            val parsed = SettingsXml.parse(bytes, applicationContext.packageName)
            val applied = parsed.map { file -> SettingsXml.apply(prefs, file) }
            applied.onFailure { Log.e(TAG, "Perfil recusado: ${it.message}") }
            applied
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao importar o perfil: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    /**
     * Apaga o perfil por id.
     * Esta operação é independente de carregar um perfil, apenas elimina os dados do servidor.
     */
    suspend fun deleteProfile(id: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val repo = connectedRepository()
                ?: return@withContext Result.failure(ProfilesUnavailable())
            val deleted = repo.deleteConfigProfile(id)
            // A false return from the delete reuses ProfileWriteFailed.
            if (deleted) Result.success(Unit) else Result.failure(ProfileWriteFailed())
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao apagar o perfil: ${e.stackTraceToString()}")
            Result.failure(e)
        }
    }

    private fun connectedRepository(): IRepository? {
        // Returns null when the default provider's connect fails. No further connection check is
        // made here.
        val repo = repositoryProvider(applicationContext)
        
        return repo
    }

    /** Lê até [MAX_FILE_BYTES]; devolve null assim que o teto é ultrapassado, sem ler o resto. */
    private fun readBounded(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so <=
            // 0 means only the end.
            if (read <= 0) break
            total += read
            // The check runs before the write, so the buffer never holds more than MAX_FILE_BYTES.
            // Exactly 1 MiB (128 full 8 KiB reads) is accepted; one more byte returns null.
            if (total > MAX_FILE_BYTES) return null
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * Tamanho anunciado pelo fornecedor do documento, ou null. Um fornecedor que não o anuncie
     * não impede a leitura; o teto é então o de [readBounded].
     */
    private fun declaredSize(uri: Uri): Long? = try {
        applicationContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.SIZE)
            // getColumnIndex gives -1 when the provider has no SIZE column. A null value also
            // means the size is unknown.
            if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getLong(column) else null
        }
    } catch (e: Exception) {
        // A failed query is not fatal; import continues with the cap from readBounded alone.
        Log.d(TAG, "Sem tamanho anunciado para o Uri: ${e.message}")
        null
    }

    // When PackageInfo can't be read, the file name carries "v?b0", e.g.
    // zsmonitor_<stamp>_v?b0.xml.
    private fun versionName(): String = packageVersion()?.versionName ?: "?"

    private fun versionCode(): Long = packageVersion()?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    private fun packageVersion(): PackageInfo? = try {
        applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
    } catch (e: Exception) {
        Log.e(TAG, "Não foi possível ler o PackageInfo", e)
        null
    }
}
