package io.dalbero.tusk.counter;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A copy of one Tagging's tags, so the Tagging can change and count again; equal by its tags.
 */
@Immutable
final class TagSet {

    private final ImmutableMap<String, String> tags;

    TagSet(Map<String, String> tags) {
        this.tags = ImmutableMap.copyOf(tags);
    }

    ImmutableMap<String, String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof TagSet && tags.equals(((TagSet) other).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
