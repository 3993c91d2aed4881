/*
 * Creates code blocks, keeps every one it makes and decides which branch each block runs. When a
 * block is executed it calls back into branchFor. branchFor prefers a branch chosen from the
 * editor and otherwise looks through the running experiments' active variations.
 * describeCodeBlocks lists the blocks made so far for the editor. Editor choices are held in a map
 * guarded by this object's lock, while the block list is a copy-on-write list that is read without
 * locking.
 */
package com.optimizely.CodeBlocks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the code blocks and remembers each one, for the editor to list and choose branches.
 */
public class OptimizelyCodeBlocks {
    @NonNull
    private final Optimizely optimizely;
    /**
     * Copy-on-write, so describeCodeBlocks can iterate while another thread makes blocks; making
     * the same block name twice adds a second entry.
     */
    @NonNull
    private final List<OptimizelyCodeBlock> codeBlocks = new CopyOnWriteArrayList<>();
    @NonNull
    private final Map<String, String> editorBranches = new HashMap<>();

    public OptimizelyCodeBlocks(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @NonNull
    public OptimizelyCodeBlock makeCodeBlock(@NonNull String blockName, @NonNull String... branchNames) {
        OptimizelyCodeBlock codeBlock = new OptimizelyCodeBlock(this, blockName, branchNames);
        codeBlocks.add(codeBlock);
        return codeBlock;
    }

    @NonNull
    public OptimizelyCodeBlockBuilder blockBuilder(@NonNull String blockName) {
        return new OptimizelyCodeBlockBuilder(blockName);
    }

    /**
     * Chooses a block's branch from the editor.
     */
    public synchronized void setEditorBranch(@NonNull String blockName, @NonNull String branchName) {
        editorBranches.put(blockName, branchName);
    }

    public synchronized void clearEditorBranches() {
        editorBranches.clear();
    }

    /**
     * @return the editor's branch, else, while the SDK is active, the first running variation's (that
     * experiment counts as viewed), else null
     */
    @Nullable
    synchronized String branchFor(@NonNull String blockName) {
        String branch = editorBranches.get(blockName);
        // An editor choice wins even while the SDK is inactive. With no choice and an inactive
        // SDK, null is returned, and OptimizelyCodeBlock then finds no index and runs its default
        // branch.
        if (branch != null || !optimizely.isActive()) {
            return branch;
        }
        // Experiments are checked in list order, so when two variations name the same block, the
        // earlier experiment's branch is used.
        for (OptimizelyExperiment experiment : optimizely.getOptimizelyData().getRunningExperiments()) {
            branch = experiment.getActiveVariation().getCodeBlocks().get(blockName);
            if (branch != null) {
                // Only the experiment whose branch is used is marked; the call does nothing for a
                // non-running experiment or for a repeat view in the session.
                OptimizelyData.markExperimentAsViewedIfNecessary(experiment, optimizely);
                return branch;
            }
        }
        return null;
    }

    /**
     * @return each block's name and branch names, for the editor
     */
    @NonNull
    public List<Map<String, Object>> describeCodeBlocks() {
        List<Map<String, Object>> described = new ArrayList<>();
        for (OptimizelyCodeBlock codeBlock : codeBlocks) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("blockName", codeBlock.getBlockName());
            // The block's own list object is stored here, the same one getBranchNames returns.
            entry.put("branchNames", codeBlock.getBranchNames());
            described.add(entry);
        }
        return described;
    }

    /**
     * Builds a code block: codeBlock(name).withBranchNames(...).
     */
    public class OptimizelyCodeBlockBuilder {
        @NonNull
        private final String blockName;

        OptimizelyCodeBlockBuilder(@NonNull String blockName) {
            this.blockName = blockName;
        }

        @NonNull
        public OptimizelyCodeBlock withBranchNames(@NonNull String... branchNames) {
            // Each call makes and registers a new block, even for a name already used.
            return makeCodeBlock(blockName, branchNames);
        }
    }
}
