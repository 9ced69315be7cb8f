/*
 * Keeps a marked block in the Windows hosts file that sends the hostnames of selected AI services
 * to unroutable addresses, and remembers which services are selected in a per-user properties
 * file. A built-in catalogue plus user-added entries from that file form the provider list. Each
 * block or unblock call first saves the new flags, then applyHostsFile rebuilds the block from the
 * saved flags, copies it into place through PowerShell and rereads the hosts file to check it. If
 * the update or the check fails, the flags saved before the call are written back. The public
 * mutators are synchronized on the class, so one update runs at a time within the process.
 */
package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Windows AI hostname blocker.  It edits only a clearly delimited block in
 * the system hosts file and reports success only after the managed hostnames
 * are verified and the hostnames of unblocked providers are absent from that block.
 */
public final class AiHostsBlocker {
    /**
     * The start and end markers are matched against trimmed whole lines, so they must stay on
     * lines of their own for the block to be found and replaced.
     */
    public static final String BLOCK_START = "# REX PROTECTION AI SECURITY START";
    public static final String BLOCK_END = "# REX PROTECTION AI SECURITY END";
    private static final String HOSTS_RELATIVE_PATH = "System32\\drivers\\etc\\hosts";

    public static Path hostsFilePath() {
        // WINDIR normally holds the Windows directory; when it is unset the usual default is
        // joined with the relative path.
        return Paths.get(System.getenv().getOrDefault("WINDIR", "C:\\Windows"), HOSTS_RELATIVE_PATH);
    }

    public static Path propertiesFilePath() {
        // Falls back to the user's home directory when LOCALAPPDATA is unset, then nests the file
        // inside its own application folder.
        return Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "ai-protection.properties");
    }

    private static Properties loadProperties() throws IOException {
        Properties properties = new Properties();
        // A missing settings file is not an error: every lookup then uses its default, so every
        // provider counts as unblocked and there are no custom entries.
        if (Files.exists(propertiesFilePath())) {
            try (InputStream input = Files.newInputStream(propertiesFilePath())) { properties.load(input); }
        }
        return properties;
    }

    /** Writes through a temporary file in the same directory, then moves it into place. */
    private static void saveProperties(Properties properties) throws IOException {
        Files.createDirectories(propertiesFilePath().getParent());
        // The temporary file is created next to the target so the move stays on one file system,
        // where an atomic replace is possible.
        Path temporary = Files.createTempFile(propertiesFilePath().getParent(), "ai-state-", ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) { properties.store(output, "Rex AI Protection state"); }
        try {
            Files.move(temporary, propertiesFilePath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // If the file system cannot move atomically, a plain replacing move is used instead,
            // which may leave a partly written file if it is interrupted.
            Files.move(temporary, propertiesFilePath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static List<Provider> builtInProviders() {
        // Compact catalogue: id|display name|category|comma-separated hostnames.
        String data = """
chatgpt|ChatGPT / OpenAI|AI ASSISTANT|chatgpt.com,chat.openai.com,openai.com,api.openai.com
gemini|Google Gemini|AI ASSISTANT|gemini.google.com,ai.google.dev
claude|Claude|AI ASSISTANT|claude.ai,anthropic.com
copilot|Microsoft Copilot|AI ASSISTANT|copilot.microsoft.com,copilot.com
perplexity|Perplexity|AI SEARCH|perplexity.ai
grok|Grok|AI ASSISTANT|grok.com,x.ai
deepseek|DeepSeek|AI ASSISTANT|chat.deepseek.com,deepseek.com
poe|Poe|AI ASSISTANT|poe.com
mistral|Mistral Le Chat|AI ASSISTANT|chat.mistral.ai,mistral.ai
metaai|Meta AI|AI ASSISTANT|meta.ai
characterai|Character.AI|AI COMPANION|character.ai
you|You.com|AI SEARCH|you.com
phind|Phind|AI SEARCH|phind.com
komo|Komo|AI SEARCH|komo.ai
andisearch|Andi Search|AI SEARCH|andisearch.com
consensus|Consensus|AI RESEARCH|consensus.app
elicit|Elicit|AI RESEARCH|elicit.com
scite|Scite|AI RESEARCH|scite.ai
researchrabbit|ResearchRabbit|AI RESEARCH|researchrabbit.ai
midjourney|Midjourney|AI IMAGE|midjourney.com
leonardo|Leonardo AI|AI IMAGE|leonardo.ai
ideogram|Ideogram|AI IMAGE|ideogram.ai
stability|Stability AI|AI IMAGE|stability.ai,dreamstudio.ai
playground|Playground AI|AI IMAGE|playground.com
krea|Krea AI|AI IMAGE|krea.ai
recraft|Recraft|AI IMAGE|recraft.ai
getimg|getimg.ai|AI IMAGE|getimg.ai
nightcafe|NightCafe|AI IMAGE|nightcafe.studio
seaart|SeaArt AI|AI IMAGE|seaart.ai
tensorart|Tensor.Art|AI IMAGE|tensor.art
civitai|Civitai|AI IMAGE|civitai.com
mage|Mage.space|AI IMAGE|mage.space
dezgo|Dezgo|AI IMAGE|dezgo.com
artbreeder|Artbreeder|AI IMAGE|artbreeder.com
dreamina|Dreamina|AI IMAGE|dreamina.capcut.com
runway|Runway|AI VIDEO|runwayml.com
pika|Pika|AI VIDEO|pika.art
luma|Luma Dream Machine|AI VIDEO|lumalabs.ai
kling|Kling AI|AI VIDEO|klingai.com
heygen|HeyGen|AI VIDEO|heygen.com
synthesia|Synthesia|AI VIDEO|synthesia.io
invideo|InVideo AI|AI VIDEO|invideo.io
veed|VEED AI|AI VIDEO|veed.io
opusclip|OpusClip|AI VIDEO|opus.pro
descript|Descript|AI VIDEO|descript.com
captions|Captions|AI VIDEO|captions.ai
viggle|Viggle|AI VIDEO|viggle.ai
elevenlabs|ElevenLabs|AI AUDIO|elevenlabs.io
suno|Suno|AI AUDIO|suno.com
udio|Udio|AI AUDIO|udio.com
stableaudio|Stable Audio|AI AUDIO|stableaudio.com
aiva|AIVA|AI AUDIO|aiva.ai
mubert|Mubert|AI AUDIO|mubert.com
soundraw|SOUNDRAW|AI AUDIO|soundraw.io
udioapp|Loudly|AI AUDIO|loudly.com
speechify|Speechify|AI AUDIO|speechify.com
playht|PlayHT|AI AUDIO|play.ht
resemble|Resemble AI|AI AUDIO|resemble.ai
cleanvoice|Cleanvoice|AI AUDIO|cleanvoice.ai
murf|Murf AI|AI AUDIO|murf.ai
whisperweb|Whisper Web|AI AUDIO|whisper-web.com
cursor|Cursor|AI CODE|cursor.com
windsurf|Windsurf|AI CODE|windsurf.com
replit|Replit AI|AI CODE|replit.com
codeium|Codeium|AI CODE|codeium.com
tabnine|Tabnine|AI CODE|tabnine.com
sourcegraph|Sourcegraph Cody|AI CODE|sourcegraph.com
bolt|Bolt.new|AI CODE|bolt.new
lovable|Lovable|AI CODE|lovable.dev
v0|Vercel v0|AI CODE|v0.dev
blackbox|Blackbox AI|AI CODE|blackbox.ai
devin|Devin|AI CODE|devin.ai
poolside|Poolside|AI CODE|poolside.ai
continue|Continue|AI CODE|continue.dev
aider|Aider|AI CODE|aider.chat
notionai|Notion AI|AI PRODUCTIVITY|notion.so
grammarly|Grammarly AI|AI WRITING|grammarly.com
jasper|Jasper|AI WRITING|jasper.ai
copyai|Copy.ai|AI WRITING|copy.ai
writesonic|Writesonic|AI WRITING|writesonic.com
rytr|Rytr|AI WRITING|rytr.me
quillbot|QuillBot|AI WRITING|quillbot.com
wordt|Wordvice AI|AI WRITING|wordvice.ai
hyperwrite|HyperWrite|AI WRITING|hyperwriteai.com
sudowrite|Sudowrite|AI WRITING|sudowrite.com
gamma|Gamma|AI PRESENTATION|gamma.app
beautifulai|Beautiful.ai|AI PRESENTATION|beautiful.ai
tome|Tome|AI PRESENTATION|tome.app
pitch|Pitch AI|AI PRESENTATION|pitch.com
slidesai|SlidesAI|AI PRESENTATION|slidesai.io
plusai|Plus AI|AI PRESENTATION|plusai.com
otter|Otter.ai|AI MEETING|otter.ai
fireflies|Fireflies.ai|AI MEETING|fireflies.ai
tl-dv|tl;dv|AI MEETING|tldv.io
fathom|Fathom|AI MEETING|fathom.video
readai|Read AI|AI MEETING|read.ai
Avoma|Avoma|AI MEETING|avoma.com
grain|Grain|AI MEETING|grain.com
krisp|Krisp|AI MEETING|krisp.ai
pi|Pi|AI COMPANION|pi.ai
replika|Replika|AI COMPANION|replika.com
chai|Chai|AI COMPANION|chai-research.com
janitor|JanitorAI|AI COMPANION|janitorai.com
crushon|CrushOn.AI|AI COMPANION|crushon.ai
soulfun|Soulfun|AI COMPANION|soulfun.ai
perchance|Perchance AI|AI COMPANION|perchance.org
forefront|Forefront AI|AI ASSISTANT|forefront.ai
openrouter|OpenRouter|AI PLATFORM|openrouter.ai
together|Together AI|AI PLATFORM|together.ai
replicate|Replicate|AI PLATFORM|replicate.com
fal|fal.ai|AI PLATFORM|fal.ai
fireworks|Fireworks AI|AI PLATFORM|fireworks.ai
groq|GroqCloud|AI PLATFORM|console.groq.com
cohere|Cohere|AI PLATFORM|cohere.com
cloudflareai|Cloudflare AI|AI PLATFORM|ai.cloudflare.com
ollama|Ollama|AI PLATFORM|ollama.com
lmstudio|LM Studio|AI PLATFORM|lmstudio.ai
huggingface|Hugging Face|AI PLATFORM|huggingface.co
nvidiaai|NVIDIA AI|AI PLATFORM|build.nvidia.com
watsonx|IBM watsonx|AI PLATFORM|watsonx.ibm.com
azureai|Azure AI Foundry|AI PLATFORM|ai.azure.com
databricksai|Databricks AI|AI PLATFORM|databricks.com
snowflakeai|Snowflake Cortex|AI PLATFORM|snowflake.com
dify|Dify|AI PLATFORM|dify.ai
flowise|Flowise|AI PLATFORM|flowiseai.com
langchain|LangChain|AI PLATFORM|langchain.com
crew|CrewAI|AI PLATFORM|crewai.com
n8n|n8n AI|AI AUTOMATION|n8n.io
zapierai|Zapier AI|AI AUTOMATION|zapier.com
makeai|Make AI|AI AUTOMATION|make.com
gumloop|Gumloop|AI AUTOMATION|gumloop.com
bardeen|Bardeen|AI AUTOMATION|bardeen.ai
mindstudio|MindStudio|AI AUTOMATION|mindstudio.ai
botpress|Botpress|AI AGENT|botpress.com
voiceflow|Voiceflow|AI AGENT|voiceflow.com
stackai|Stack AI|AI AGENT|stack-ai.com
relevance|Relevance AI|AI AGENT|relevanceai.com
n8ncloud|Activepieces|AI AUTOMATION|activepieces.com
""";
        // Each catalogue row is split on '|' with a limit of 4, so any extra '|' stays inside the
        // hostname field. Rows that yield fewer than four fields are skipped silently. Hostnames
        // are split on commas and are not trimmed, so the catalogue must not put spaces after its
        // commas.
        List<Provider> result = new ArrayList<>();
        for (String line : data.split("\\R")) {
            if (line.isBlank()) continue;
            String[] parts = line.split("\\|", 4);
            if (parts.length == 4) result.add(new Provider(parts[0], parts[1], parts[2], Arrays.asList(parts[3].split(","))));
        }
        return result;
    }

    /**
     * Rereads the settings file on every call, so custom entries added a moment earlier show up at
     * once. Built-in entries always come first, in catalogue order, followed by custom ones in the
     * order their ids appear in custom.providers.
     */
    public static synchronized List<Provider> providers() {
        try {
            Properties properties = loadProperties();
            List<Provider> result = new ArrayList<>(builtInProviders());
            String custom = properties.getProperty("custom.providers", "");
            for (String id : custom.split(",")) {
                if (id.isBlank()) continue;
                String prefix = "custom." + id + ".";
                String name = properties.getProperty(prefix + "name");
                String category = properties.getProperty(prefix + "category", "CUSTOM AI");
                String domains = properties.getProperty(prefix + "domains", "");
                // A custom id is kept only if it has a name and a non-blank domain list; ids
                // listed without their keys are dropped without notice.
                if (name != null && !domains.isBlank()) result.add(new Provider(id, name, category, Arrays.asList(domains.split(","))));
            }
            return List.copyOf(result);
        } catch (Exception e) {
            // Any failure while reading the settings falls back to the built-in catalogue alone,
            // so callers still get a usable list.
            return builtInProviders();
        }
    }

    public static boolean isBlocked(String providerId) throws IOException {
        // A missing key means "false". parseBoolean accepts only "true", in any letter case, so
        // any other stored text counts as unblocked.
        return Boolean.parseBoolean(loadProperties().getProperty("blocked." + providerId, "false"));
    }

    /** Adds another AI platform remembered in this module's own settings. */
    public static synchronized ActionResult addCustomProvider(String name, String category, List<String> requestedHosts) throws Exception {
        String cleanName = name == null ? "" : name.trim();
        if (cleanName.isEmpty()) return new ActionResult(false, "Enter an AI platform name.");
        List<String> hosts = normalizeHostnames(requestedHosts);
        if (hosts.isEmpty()) return new ActionResult(false, "Enter at least one valid hostname (not a URL/path).");
        // The id is "custom-" plus the first eight hex digits of a random UUID. It is not checked
        // against existing ids.
        String id = "custom-" + UUID.randomUUID().toString().substring(0, 8);
        Properties properties = loadProperties();
        // custom.providers is a comma-separated list; the new id becomes the whole value when the
        // list is blank and is appended after a comma otherwise.
        properties.setProperty("custom.providers", properties.getProperty("custom.providers", "").isBlank() ? id : properties.getProperty("custom.providers") + "," + id);
        properties.setProperty("custom." + id + ".name", cleanName);
        properties.setProperty("custom." + id + ".category", (category == null || category.isBlank()) ? "CUSTOM AI" : category.trim());
        properties.setProperty("custom." + id + ".domains", String.join(",", hosts));
        // A new entry starts unblocked, and the hosts file is not touched here; it changes only
        // when the provider is later blocked or applyHostsFile runs.
        properties.setProperty("blocked." + id, "false");
        saveProperties(properties);
        return new ActionResult(true, cleanName + " added to AI catalogue.");
    }

    /** Lower-cases, trims, strips scheme, path and "www.", and rejects anything that is not a plain hostname. */
    private static List<String> normalizeHostnames(List<String> requestedHosts) {
        if (requestedHosts == null) return List.of();
        // The TreeSet drops duplicates and sorts the names, so the stored domain list has a stable
        // order.
        TreeSet<String> result = new TreeSet<>();
        for (String raw : requestedHosts) {
            if (raw == null) continue;
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.startsWith("http://")) value = value.substring(7);
            if (value.startsWith("https://")) value = value.substring(8);
            int slash = value.indexOf('/');
            if (slash >= 0) value = value.substring(0, slash);
            if (value.startsWith("www.")) value = value.substring(4);
            if (value.matches("(?=.{1,253}$)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) result.add(value);
        }
        return List.copyOf(result);
    }

    public static synchronized ActionResult setProviderBlocked(Provider provider, boolean blocked) throws Exception {
        // State is saved before applyHostsFile because that method reads the blocked flags from
        // the properties file. On failure the earlier state is saved again.
        Properties properties = loadProperties();
        // The earlier state is copied before any change, because the same Properties object is
        // then changed and saved.
        Properties previousState = new Properties(); previousState.putAll(properties);
        properties.setProperty("blocked." + provider.getId(), Boolean.toString(blocked));
        saveProperties(properties);
        ActionResult result = applyOrRestore(previousState);
        if (!result.isSuccess()) return result;
        // Only when the hosts update and its checks succeed is the provider-specific message
        // returned; otherwise the failure message from applyHostsFile is passed back unchanged.
        return new ActionResult(true, provider.getName() + (blocked ? " blocked and Hosts entries verified." : " unblocked and Hosts entries removed."));
    }

    public static synchronized ActionResult blockAll() throws Exception {
        Properties properties = loadProperties();
        Properties previousState = new Properties(); previousState.putAll(properties);
        // Covers both built-in and custom providers, since providers() merges both lists.
        for (Provider provider : providers()) properties.setProperty("blocked." + provider.getId(), "true");
        saveProperties(properties);
        return applyOrRestore(previousState);
    }

    public static synchronized ActionResult unblockAll() throws Exception {
        Properties properties = loadProperties();
        Properties previousState = new Properties(); previousState.putAll(properties);
        // Every provider gets an explicit "false" rather than having its key removed; isBlocked
        // and applyHostsFile treat the two cases the same way.
        for (Provider provider : providers()) properties.setProperty("blocked." + provider.getId(), "false");
        saveProperties(properties);
        return applyOrRestore(previousState);
    }

    /** Applies the saved flags; on a failed result or an exception, previousState is saved back. */
    private static ActionResult applyOrRestore(Properties previousState) throws Exception {
        ActionResult result;
        try {
            result = applyHostsFile();
        } catch (Exception e) {
            // The saved flags are put back before the exception is rethrown, so the settings file
            // again matches the hosts file as it was before the call.
            saveProperties(previousState);
            throw e;
        }
        // A failed result restores the flags too, but the hosts file itself is not rolled back
        // here.
        if (!result.isSuccess()) saveProperties(previousState);
        return result;
    }

    public static synchronized ActionResult applyHostsFile() throws Exception {
        Path hostsFile = hostsFilePath();
        // Stops before any writes when the hosts path is missing or is not a regular file, so
        // neither the backup nor the temporary file is created.
        if (!Files.isRegularFile(hostsFile)) return new ActionResult(false, "Windows hosts file not found: " + hostsFile);
        Properties properties = loadProperties();
        String current = Files.readString(hostsFile, StandardCharsets.UTF_8);
        Path backup = hostsFile.resolveSibling("hosts.rex-ai-backup");
        // The backup is written only when none exists yet, so it keeps the hosts file as it was at
        // the first run after any earlier backup was removed, and later runs never overwrite it.
        if (!Files.exists(backup)) Files.copy(hostsFile, backup);

        // Builds the union of the domains of all blocked providers. A hostname listed by two
        // blocked providers appears once, and the sort keeps the written block in a stable order.
        TreeSet<String> activeDomains = new TreeSet<>();
        for (Provider provider : providers()) {
            if (Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"))) activeDomains.addAll(provider.getDomains());
        }
        StringBuilder rewritten = new StringBuilder();
        boolean removing = false;
        // Removes every managed block, markers included, and keeps all other lines in their order.
        // A start marker with no matching end marker drops every line after it. The limit of -1
        // keeps trailing empty strings, so a final line break becomes one more empty line.
        for (String line : current.split("\\R", -1)) {
            if (line.trim().equals(BLOCK_START)) { removing = true; continue; }
            if (line.trim().equals(BLOCK_END)) { removing = false; continue; }
            if (!removing) rewritten.append(line).append(System.lineSeparator());
        }
        // The new block is always appended at the end of the file. It is written even when nothing
        // is blocked, and then holds only the markers and the comment line.
        rewritten.append(BLOCK_START).append(System.lineSeparator());
        rewritten.append("# Managed by Rex Protection AI module; only these hostnames are claimed.").append(System.lineSeparator());
        for (String domain : activeDomains) {
            rewritten.append("0.0.0.0 ").append(domain).append(System.lineSeparator());
            rewritten.append("::1 ").append(domain).append(System.lineSeparator());
        }
        rewritten.append(BLOCK_END).append(System.lineSeparator());

        // The new contents go to a temporary file in the default temp directory, and the
        // PowerShell script then copies that file over the hosts file.
        Path replacement = Files.createTempFile("rex-ai-hosts-", ".txt");
        Files.writeString(replacement, rewritten, StandardCharsets.UTF_8);
        try {
            // The stop preference turns any failing cmdlet into a script error. A non-zero exit
            // code from the DNS flush is cleared so it does not fail the update. Exit code 51 is
            // used when the start marker is not in the hosts file after the copy. Both paths are
            // placed inside single-quoted literals, which is why they go through escapePowerShell.
            String script = "$ErrorActionPreference='Stop';" +
                    "$h='" + escapePowerShell(hostsFile.toString()) + "';" +
                    "$t='" + escapePowerShell(replacement.toString()) + "';" +
                    "Copy-Item -LiteralPath $t -Destination $h -Force;" +
                    "ipconfig /flushdns | Out-Null;" +
                    "if($LASTEXITCODE -ne 0){$LASTEXITCODE=0};" +
                    "$raw=[IO.File]::ReadAllText($h);" +
                    "if($raw -notmatch [regex]::Escape('" + BLOCK_START + "')){exit 51};";
            int exit = PowerShellRunner.runPowerShell(script, "rex-ai-", 45L);
            // A non-zero exit code from the runner, including 51 from the marker check, is
            // reported as a failure without reading the file again.
            if (exit != 0) return new ActionResult(false, "Hosts update failed (Windows code " + exit + "). No success was reported.");
            String verification = Files.readString(hostsFile, StandardCharsets.UTF_8);
            // Rereads the hosts file from Java rather than trusting the script, and requires every
            // blocked hostname to be inside the managed block.
            for (String domain : activeDomains) if (!hasHostEntry(verification, domain)) return new ActionResult(false, "Verification failed: " + domain + " is not present in the managed Hosts block.");
            // For each unblocked provider, its hostnames must be absent from the block. A hostname
            // that a blocked provider also lists is skipped, because it is meant to stay.
            for (Provider provider : providers()) if (!Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"))) for (String domain : provider.getDomains()) if (!activeDomains.contains(domain) && managedBlockHasHost(verification, domain)) return new ActionResult(false, "Unblock verification failed: " + domain);
            // The count is the number of distinct hostnames. With only two blocked providers that
            // list "a.io" and "a.io,b.io", it reports 2.
            return new ActionResult(true, "Hosts updated and verified for " + activeDomains.size() + " unique AI hostnames. This verifies Hosts entries only, not every API/CDN or alternate endpoint.");
        } finally { Files.deleteIfExists(replacement); }
    }

    private static boolean hasHostEntry(String hostsContent, String domain) { return managedBlockHasHost(hostsContent, domain); }
    private static boolean managedBlockHasHost(String hostsContent, String domain) {
        boolean inside = false;
        for (String line : hostsContent.split("\\R")) {
            if (line.trim().equals(BLOCK_START)) { inside = true; continue; }
            if (line.trim().equals(BLOCK_END)) { inside = false; continue; }
            if (!inside) continue;
            String[] parts = line.trim().split("\\s+");
            if (parts.length <= 1) continue;
            if ((parts[0].equals("0.0.0.0") || parts[0].equals("::")) && Arrays.stream(parts).skip(1).anyMatch(domain::equalsIgnoreCase)) return true;
        }
        return false;
    }

    /**
     * Inside a PowerShell single-quoted string a quote is written as two quotes, so "it's" becomes
     * "it''s" and the path cannot end the literal early.
     */
    private static String escapePowerShell(String value) { return value.replace("'", "''"); }

    /**
     * Carries a success flag and a message for display; the getters give the record bean-style
     * accessors.
     */
    public record ActionResult(boolean success, String message) {
        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * One blockable service. The id forms the key "blocked.<id>" in the settings, and the domain
     * list is exactly what is written to and checked in the hosts block.
     */
    public record Provider(String id, String name, String category, List<String> domains) {
        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCategory() {
            return category;
        }

        public List<String> getDomains() {
            return domains;
        }
    }
}
