package com.telralix.cat.bomxray.cli

import org.springframework.stereotype.Component

import picocli.CommandLine.IVersionProvider

@Component
class VersionProviderImpl : IVersionProvider {
    private val loader = VersionLoader(VersionProviderImpl::class.java)

    override fun getVersion(): Array<String> {
        // The first line is a picocli variable that expands to the command's full name when
        // printed.
        return listOf(
            "\${COMMAND-FULL-NAME}",
            "v${loader.version} (${loader.timestamp}, ${loader.tag})",
            loader.notes,
            "Copyright (c) ${loader.year}-present Example Labs Ltd. All rights reserved.",
        ).toTypedArray()
    }
}
