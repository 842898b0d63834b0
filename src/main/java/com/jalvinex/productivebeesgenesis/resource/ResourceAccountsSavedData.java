/*
 * Keeps the resource accounts in one compressed NBT file: open reads it once, and save(File)
 * writes snapshots on a background executor instead of the game thread. A file that cannot be read
 * or holds invalid data marks the instance invalid, and no write then reaches disk, so the
 * original file is preserved. Each background write publishes a volatile Completion. poll runs on
 * the accounts' thread and applies that Completion: it clears the saving flag, confirms or fails
 * persistence, and recomputes dirtiness from the revision captured when the snapshot was taken.
 * finishAndClose drains pending writes, attempts one last save, then closes the accounts.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.IOUtilities;

public final class ResourceAccountsSavedData extends SavedData {
    public static final String STORAGE_NAME = "productivebeesgenesis_resource_accounts";
    /**
     * 64 MiB (64 << 20 bytes), used both as the read budget in open and as the size limit for a
     * snapshot in save.
     */
    private static final long MAX_FILE_NBT_BYTES = 64L << 20;

    private final Path path;
    private final Writer writer;
    private final Consumer<Runnable> executor;
    private final ResourceAccounts accounts;
    /**
     * Fixed at construction; while true, save(File) never writes and requestSaveRetry refuses, so
     * a malformed or unreadable file stays untouched for the whole session.
     */
    private final boolean invalidFile;
    /**
     * saving is true from scheduling a write until poll consumes its Completion, so at most one
     * write is in flight. retryRequested lets exactly one save pass despite a recorded failure.
     */
    private boolean saving;
    private boolean retryRequested;
    private boolean closed;
    private boolean unsafeSession;
    /**
     * Written by the worker thread and read and cleared by poll on the accounts' thread; volatile
     * makes the finished write visible across threads.
     */
    private volatile Completion completion;

    private ResourceAccountsSavedData(Path path, CompoundTag data, Exception loadFailure, Writer writer, Consumer<Runnable> executor) {
        this.path = path.toAbsolutePath().normalize();
        this.writer = Objects.requireNonNull(writer);
        this.executor = Objects.requireNonNull(executor);
        this.accounts = data == null
                ? new ResourceAccounts(this::setDirty)
                : ResourceAccounts.load(data, this::setDirty);
        // Covers both an unreadable file and a file whose contents ResourceAccounts.load flagged
        // as invalid.
        this.invalidFile = loadFailure != null || accounts.hasInvalidData();
        if (loadFailure != null) {
            accounts.failPersistence(loadFailure.toString());
            ProductiveBeesGenesis.LOGGER.error("无法加载资源账户，保留原文件并停用资产变更：{}", path, loadFailure);
        } else if (accounts.hasInvalidData()) {
            ProductiveBeesGenesis.LOGGER.error("资源账户格式无效，保留原文件并隔离：{} ({})", path, accounts.persistenceFailure());
        }
    }

    /**
     * Uses NeoForge's compressed NBT writer and its IO worker as the defaults.
     */
    public static ResourceAccountsSavedData open(Path path) {
        return open(path, IOUtilities::writeNbtCompressed, IOUtilities::withIOWorker);
    }

    /**
     * A missing file yields empty accounts and is not a failure. Any other read problem is passed
     * to the constructor as loadFailure instead of being thrown.
     */
    static ResourceAccountsSavedData open(Path path, Writer writer, Consumer<Runnable> executor) {
        CompoundTag data = null;
        Exception failure = null;
        try {
            try {
                // A directory or other non-regular path is turned into a load failure rather than
                // being read.
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                if (!attributes.isRegularFile()) {
                    throw new IOException("Resource account path is not a regular file");
                }
            } catch (NoSuchFileException missing) {
                return new ResourceAccountsSavedData(path, null, null, writer, executor);
            }
            // Reading is bounded by MAX_FILE_NBT_BYTES; a file that exceeds it fails the read and
            // is caught below.
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(MAX_FILE_NBT_BYTES));
            data = root.contains("data", Tag.TAG_COMPOUND) ? root.getCompound("data") : null;
            if (data == null) {
                throw new IOException("Missing resource account data");
            }
        } catch (IOException | RuntimeException exception) {
            failure = exception;
        }
        return new ResourceAccountsSavedData(path, data, failure, writer, executor);
    }

    /**
     * Polls first so the caller sees the outcome of any finished write before using the accounts.
     */
    public ResourceAccounts accounts() {
        poll();
        return accounts;
    }

    /**
     * Runs only once per session; later calls return early, so the failure is recorded and logged
     * once.
     */
    void isolateWorldSaveFailure() {
        accounts.checkThread();
        if (unsafeSession) {
            return;
        }
        unsafeSession = true;
        accounts.failPersistence("World storage reported a save failure; restore a consistent complete-world backup");
        ProductiveBeesGenesis.LOGGER.error("世界保存失败，本次运行暂停扩展资源资产变更：{}", path);
    }

    public boolean sessionIsolated() {
        accounts.checkThread();
        return unsafeSession;
    }

    public void poll() {
        accounts.checkThread();
        Completion completion = this.completion;
        if (completion == null) {
            return;
        }
        // Cleared before it is applied, so each Completion is handled exactly once.
        this.completion = null;
        saving = false;
        // On failure the state stays dirty, but save(File) will not write again until
        // requestSaveRetry, because persistenceFailure is now non-empty.
        if (completion.failure != null) {
            accounts.failPersistence(completion.failure.toString());
            setDirty();
            ProductiveBeesGenesis.LOGGER.error("资源账户写盘失败，保留余额并暂停资产变更：{}", path, completion.failure);
        } else {
            // After a world save failure, a successful file write does not lift the persistence
            // failure.
            if (!unsafeSession) {
                accounts.confirmPersistence();
            }
            // Stay dirty if the accounts changed while the snapshot was being written.
            setDirty(accounts.revision() != completion.revision);
        }
    }

    /**
     * Allowed only after a failed write: an invalid file, or accounts with no recorded failure,
     * throw instead.
     */
    public void requestSaveRetry() {
        poll();
        if (unsafeSession) {
            throw new IllegalStateException("World save failure cannot be resolved by retrying only the resource account file");
        }
        if (invalidFile || accounts.persistenceFailure().isEmpty()) {
            throw new IllegalStateException("Only a failed write can be retried");
        }
        retryRequested = true;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        accounts.checkThread();
        return accounts.save();
    }

    @Override
    public void save(File file, HolderLookup.Provider registries) {
        poll();
        if (!path.equals(file.toPath().toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Unexpected resource account save path");
        }
        // Skipped when closed, invalid, isolated, already writing, or clean.
        if (closed || invalidFile || unsafeSession || saving || !isDirty()) {
            return;
        }
        // After a failed write, only a prior requestSaveRetry lets this save proceed; the flag is
        // consumed on the next line.
        if (!accounts.persistenceFailure().isEmpty() && !retryRequested) {
            return;
        }
        retryRequested = false;
        // The revision is captured before the snapshot is built, so poll can detect changes made
        // while the write was running.
        long revision = accounts.revision();
        CompoundTag snapshot = new CompoundTag();
        snapshot.put("data", accounts.save());
        NbtUtils.addCurrentDataVersion(snapshot);
        // An oversized snapshot is never scheduled. Because persistence is now failed, later saves
        // also stop until a retry is requested.
        if (snapshot.sizeInBytes() > MAX_FILE_NBT_BYTES) {
            accounts.failPersistence("Resource account snapshot exceeds the disk budget");
            ProductiveBeesGenesis.LOGGER.error("资源账户快照超过保存预算，暂停资产变更：{}", path);
            return;
        }
        // Set before scheduling, so a second save call cannot start a parallel write.
        saving = true;
        try {
            executor.accept(() -> {
                Exception failure = null;
                try {
                    Files.createDirectories(path.getParent());
                    writer.write(snapshot, path);
                } catch (IOException | RuntimeException exception) {
                    failure = exception;
                }
                completion = new Completion(revision, failure);
            });
        } catch (RuntimeException scheduleFailure) {
            completion = new Completion(revision, scheduleFailure);
            poll();
        }
    }

    /**
     * Call order matters. Poll, wait and poll again so a write already in flight no longer blocks
     * the final save through the saving flag. Then save, wait and poll once more to learn how that
     * save ended.
     */
    public void finishAndClose(HolderLookup.Provider registries, boolean cleanShutdown) {
        accounts.checkThread();
        if (!cleanShutdown) {
            unsafeSession = true;
            accounts.failPersistence("World shutdown or saving did not complete cleanly; keep the last saved account snapshot");
            ProductiveBeesGenesis.LOGGER.error(
                    "世界未正常完成停服保存，保留最后已保存的资源账户快照：{}",
                    path);
        }
        poll();
        IOUtilities.waitUntilIOWorkerComplete();
        poll();
        // Write any changes left once the pending write has completed.
        save(path.toFile(), registries);
        IOUtilities.waitUntilIOWorkerComplete();
        poll();
        if (isDirty()) {
            // Changes that still could not be written are only reported.
            ProductiveBeesGenesis.LOGGER.error("停服时资源账户仍有未保存变更：{} ({})", path, accounts.persistenceFailure());
        }
        // After closing, save(File) never writes again.
        closed = true;
        accounts.close();
    }

    @FunctionalInterface
    interface Writer {
        void write(CompoundTag tag, Path path) throws IOException;
    }

    /**
     * Result of one background write: the account revision it captured and its failure, or null on
     * success.
     */
    private record Completion(long revision, Exception failure) {
    }
}
