/*
 * Compresses one file into another from the command line, then logs both sizes, the percentage
 * from CompressHelper.compressPercent and the elapsed time. Picocli fills the two positional files
 * before call runs. Call canonicalizes both files, compresses, measures and returns exit code
 * zero.
 */
package com.telralix.cat.bomxray.cli.scan.compress

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.common.io.CompressHelper
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

/**
 * Prototype scope gives each lookup a fresh instance, so picocli-bound fields are not reused
 * between runs.
 */
@Component
@Scope("prototype")
@Command(
    name = "compress-file",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class CompressFileCommand : Callable<Int> {
    @Parameters(index = "0", paramLabel = "INPUT-FILE", arity = "1")
    lateinit var inputFile: File

    @Parameters(index = "1", paramLabel = "OUTPUT-FILE", arity = "1")
    lateinit var outputFile: File

    override fun call(): Int {
        // Canonical paths resolve relative segments, so both the logs and the helper get absolute
        // paths.
        inputFile = inputFile.canonicalFile
        log.debug { "Input file: $inputFile" }

        outputFile = outputFile.canonicalFile
        log.debug { "Output file: $outputFile" }

        val stopwatch = Stopwatch.createStarted()
        CompressHelper.compressFile(inputFile, outputFile)

        val percent = CompressHelper.compressPercent(inputFile, outputFile)
        log.info { "Compressed ${inputFile.length()} to ${outputFile.length()} bytes (${"%.2f%%".format(percent)}); $stopwatch" }

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
