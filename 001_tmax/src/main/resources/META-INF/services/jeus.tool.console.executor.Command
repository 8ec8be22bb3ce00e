fentatia.util.console.command.WebtAdminCommand
fentatia.util.console.command.WebtInfoCommand
fentatia.util.console.command.WebtDetailInfoCommand
fentatia.util.console.command.WebtReconfigCommand
fentatia.util.console.command.WebtShrinkCommand
fentatia.util.console.command.JtmaxAdminCommand
fentatia.util.console.command.JtcAdminCommand
