package com.optimizely.CodeBlocks;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * A block of code with named branches; the running variation or the editor names the branch to run.
 */
public class OptimizelyCodeBlock {
    @NonNull
    private final OptimizelyCodeBlocks codeBlocks;
    @NonNull
    private final String blockName;
    @NonNull
    private final List<String> branchNames;

    OptimizelyCodeBlock(@NonNull OptimizelyCodeBlocks codeBlocks, @NonNull String blockName,
                        @NonNull String... branchNames) {
        this.codeBlocks = codeBlocks;
        this.blockName = blockName;
        // A fixed-size list over the given array, returned as is by getBranchNames.
        this.branchNames = Arrays.asList(branchNames);
    }

    /**
     * Runs the branch named for this block, in the order of the branch names, or the default branch
     * when none or an unknown one is named.
     */
    public void execute(@NonNull Runnable defaultBranch, @NonNull Runnable... branches) {
        // Branches match names by position. With names ("a", "b") and "b" chosen, branches[1]
        // runs. A null or unknown name, or too few branches, runs the default.
        int index = branchNames.indexOf(codeBlocks.branchFor(blockName));
        (index >= 0 && index < branches.length ? branches[index] : defaultBranch).run();
    }

    @NonNull
    public String getBlockName() {
        return blockName;
    }

    @NonNull
    public List<String> getBranchNames() {
        return branchNames;
    }
}
